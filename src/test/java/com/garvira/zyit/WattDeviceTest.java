/*
 * Runs WattModule's camera jobs for a bound camera played on a local IoT broker, with a local
 * cloud. Each setUp makes a new camera with one recording and stores the cloud's address in the
 * SDK's preferences. It then boots the app, registers through SDK callbacks, binds and lists the
 * camera, and starts the IoT client. It waits for the camera's online event before calling
 * initWatt. The tests check that controls set the played device's attributes over IoT and reach
 * the cloud once the client is stopped, and that record playback negotiates SDP and ICE with the
 * camera.
 */
package com.garvira.zyit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.sdk.entity.ZYUser;
import com.alnolor.sdk.utils.crypto.SessionCipher;
import com.garvira.standin.CloudServer;
import com.garvira.standin.IotBroker;
import com.garvira.standin.PlayedCamera;
import com.garvira.start.AppHarness;
import com.norterix.watt.ipcdev.recorder.msg.MsgOfSDP;
import com.norterix.watt.ipcdev.recorder.msg.TransmitRecorderFrame;
import com.norterix.watt.ipcdev.recorder.msg.enums.ActionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** WattModule's device jobs (controls, recorder playback) for a bound camera over the IoT link, against the cloud and broker stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WattDeviceTest {
    /**
     * Each setUp increments this, so each test has its own camera keyhash: 20 bytes of 11, then 20
     * bytes of 12.
     */
    private static int seed = 11;
    /**
     * An SDP offer as a JSON string argument, escaped once for Java and once for JSON.
     */
    private static final String OFFER = "\"v=0\\r\\nm=video 9 UDP/TLS/RTP/SAVPF 96\\r\\n\"";
    private static CloudServer cloud;
    private static IotBroker broker;
    private IotBroker.Device device;
    private String CAM;
    private AppHarness app;
    private ZYAccountSDK sdk;

    /**
     * Up to 3000 polls of 20 ms, about a minute, failing with every output line.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            app.idle();
            Thread.sleep(20);
        }
        assertTrue(app.lines().toString(), done.getAsBoolean());
    }

    /**
     * Searches every line since boot.
     */
    private boolean sent(String text) {
        return app.lines().stream().anyMatch(l -> l.contains(text));
    }

    @Before
    public void setUp() throws Exception {
        if (cloud == null) {
            cloud = new CloudServer(1).start(0);
            broker = new IotBroker();
        }
        byte[] b = new byte[20];
        Arrays.fill(b, (byte) seed++);
        CAM = Base64.getEncoder().encodeToString(b);
        device = broker.addDevice(CAM);
        device.camera = new PlayedCamera(device);
        // The recording's 90 comes back to JS as the playback duration.
        device.camera.records.put("2/cc/rec1.mp4", 90);
        SessionCipher.serverPublicKey = cloud.publicKey();
        // Written before boot so the SDK starts with the local cloud's address, port and tenant.
        RuntimeEnvironment.getApplication().getSharedPreferences("alnolor.sdk", 0).edit()
                .putString("zy.zot.server", "127.0.0.1").putInt("zy.zot.server.port", cloud.port()).putInt("zy.zot.tenantId", 1).commit();
        app = AppHarness.boot();
        sdk = ZYAccountSDK.getZYAccountSDKInstance(RuntimeEnvironment.getApplication());
        sdk.setZotDomain("127.0.0.1");
        sdk.setZotPort(cloud.port());
        // newId returns text, which is parsed so the sum is numeric: id 5 gives account
        // 13910000005.
        String account = "139" + (10000000 + Integer.parseInt(cloud.newId()));
        AtomicReference<Object> got = new AtomicReference<>();
        sdk.getRegistVerify(account, "pw", (c, m) -> got.set(c));
        await(() -> got.get() != null);
        // Cleared so the next wait sees only the registration's callback; regist uses the code the
        // cloud recorded for getRegistVerify.
        got.set(null);
        sdk.regist(account, "pw", cloud.verifyCodes.get(account), ZYUser.PhonePushEnum.BaiDuCloud, "ch1", "zh", (t, c, m) -> got.set(c));
        await(() -> got.get() != null);
        app.call("ZYAccountModule.bindDev [\"" + CAM + "\", \"12\"]");
        app.call("ZYAccountModule.getDevList []");
        await(() -> sdk.getKeyhashFromList(CAM) != null);
        // the cloud knows the camera is online, as the IoT server tells it (else a device list refresh marks it offline)
        cloud.table("devices").get(CAM).getJSONObject("attrs").put("online@zot", new org.json.JSONObject().put("value", "1"));
        sdk.setIOTClient(broker.address(), null, 64);
        int from = app.lines().size();
        // The start argument is 4 when the broker already sees the phone connected, else 1.
        sdk.toASyncStartOrStopIOTClient(broker.isConnected(sdk.getPhoneKeyhash()) ? 4 : 1);
        // Only lines after the start count, so only an online event sent after it ends the wait.
        await(() -> app.lines().subList(from, app.lines().size()).toString().contains("\"keyhash\":\"" + CAM + "\",\"isRead\":false,\"readState\":false,\"event\":{\"name\":\"online@zot\""));
        app.call("WattModule.initWatt [\"http://127.0.0.1:780\", \"127.0.0.1\", \"user1\", \"pw123\"]");
    }

    @Test
    public void controlsReachTheCameraOverIoTElseThroughTheCloud() throws Exception {
        app.call("WattModule.record [101, \"" + CAM + "\"]");
        app.call("WattModule.quality [102, \"" + CAM + "\", 2]");
        app.call("WattModule.videoFlip [103, \"" + CAM + "\", true]");
        app.call("WattModule.startSpeak [\"" + CAM + "\"]");
        await(() -> "4,2".equals(device.attrs.get("recd_pic@zot")) && device.attrs.get("audiotalk@zot") != null);
        assertEquals(Arrays.asList("4,2", "2,0", 1), Arrays.asList(device.attrs.get("recd_pic@zot"), device.attrs.get("quality@zot"), device.attrs.get("video_flip@zot")));
        assertTrue(sent("event native_local_mute {\"mute\":false}"));

        // Once the client is stopped, the capture is checked in the cloud's stored attributes for
        // the camera.
        sdk.toASyncStartOrStopIOTClient(-1);
        await(() -> sdk.getIOTClientState() == -1);
        app.call("WattModule.capture [104, \"" + CAM + "\"]");
        await(() -> cloud.table("devices").get(CAM).optJSONObject("attrs").has("recd_pic@zot"));
        assertEquals("1,2", cloud.table("devices").get(CAM).optJSONObject("attrs").optJSONObject("recd_pic@zot").optString("value"));
    }

    @Test
    public void aLocalRecordIsNegotiatedWithTheCameraAndClosed() throws Exception {
        String capture = "\"{\\\"av\\\":\\\"2/cc/rec1.mp4\\\"}\"";
        assertTrue(app.call("WattModule.startPlayRecordNewWithCaptureStr [\"" + CAM + "\", " + capture + "]")
                .contains("resolve WattModule.startPlayRecordNewWithCaptureStr true"));
        // The camera is asked to play through its play@zot attribute, whose value begins with its
        // keyhash and the path from the capture string.
        await(() -> String.valueOf(device.attrs.get("play@zot")).startsWith(CAM + ",2/cc/rec1.mp4,"));
        assertEquals("resolve PlayRecordVideo.sendSDP true", app.call("PlayRecordVideo.sendSDP [true, " + OFFER + "]").get(0));
        await(() -> sent("\"funcType\":\"onAcceptSDP\"") && sent("event WattPlayRecordStatus {\"func\":\"duration\",\"duration\":90}"));
        app.call("PlayRecordVideo.sendICE [\"candidate:1 1 udp 1 127.0.0.1 5000 typ host\"]");
        await(() -> sent("\"funcType\":\"onICE\""));
        app.call("WattModule.stopPlayRecord []");
        await(() -> sent("\"funcType\":\"onClose\"") && sent("event native_stop_play_recorder"));

        // A path the camera does not hold ends in a status event with status 3.
        app.call("WattModule.startPlayRecordNewWithCaptureStr [\"" + CAM + "\", \"{\\\"av\\\":\\\"2/cc/gone.mp4\\\"}\"]");
        app.call("PlayRecordVideo.sendSDP [true, " + OFFER + "]");
        await(() -> sent("event WattPlayRecordStatus {\"func\":\"status\",\"status\":3"));

        // an answer whose extend is the 8-byte media block: store days, play time, frame rate
        TransmitRecorderFrame out = new TransmitRecorderFrame();
        out.setAction(ActionType.AcceptSDP.ordinal());
        out.setExtendLen((short) 8);
        // 13 bytes: the 8 extend bytes, then the 5 bytes of "v=0\r\n".
        out.setInterContent(ByteBuffer.allocate(13).put(new byte[] {0, 0, 0, 30, 0, 0, 60, 25}).put("v=0\r\n".getBytes()).array());
        TransmitRecorderFrame in = new TransmitRecorderFrame();
        // Encoding with onCreateFrame and parsing with onReceived must give a MsgOfSDP carrying
        // 30, 60 and 25.
        assertTrue(in.onReceived(out.onCreateFrame()));
        MsgOfSDP sdp = (MsgOfSDP) in.getMsg();
        assertEquals(Arrays.asList(30, 60, 25), Arrays.asList(sdp.getStoreDay(), sdp.getPlayTime(), sdp.getFrameRate()));
    }
}
