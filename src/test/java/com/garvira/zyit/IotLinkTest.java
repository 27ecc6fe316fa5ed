/*
 * Drives the IoT link jobs that JS calls on ZYAccountModule, plus a few direct SDK calls, against
 * a local cloud server and an IoT broker holding one played device. The first setUp creates the
 * cloud, broker and device in static fields, and later tests reuse them. Every setUp boots a new
 * app, logs in, configures the IoT client and waits until both the client state and the broker
 * show the phone linked. It then sets mark to the current output size, and js() searches only
 * lines after mark, so events from before a step cannot satisfy that step's wait.
 */
package com.garvira.zyit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnolor.common.ZhuYunIT.payload.ConnectPacket;
import com.alnolor.protocol.status.Online;
import com.alnolor.sdk.IOTClientManager;
import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.sdk.utils.crypto.SessionCipher;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitAuthType;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitEncryptType;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitQOSLevelType;
import com.garvira.standin.CloudServer;
import com.garvira.standin.IotBroker;
import com.garvira.start.AppHarness;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IoT link jobs as JS plays them on ZYAccountModule (IOTSDKModule), against the IoT broker and the HTTP cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IotLinkTest {
    private static CloudServer cloud;
    private static IotBroker broker;
    private static IotBroker.Device device;
    /**
     * Each keyhash is 20 identical bytes in Base64, 28 characters ending in one "="; seeds 7 and 8
     * keep the device and the child apart.
     */
    private static final String DEV = keyhash(7), CHILD = keyhash(8);
    private AppHarness app;
    private int mark;

    private static String keyhash(int seed) {
        byte[] b = new byte[20];
        Arrays.fill(b, (byte) seed);
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * Runs up to 1200 rounds of pending main-thread work with a 50 ms sleep each, about a minute,
     * and fails with every output line.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            app.idle();
            Thread.sleep(50);
        }
        assertTrue(app.lines().toString(), done.getAsBoolean());
    }

    /**
     * All parts must appear in one line; idling first lets queued main-thread work emit its
     * events.
     */
    private boolean js(String... parts) {
        app.idle();
        List<String> lines = app.lines();
        return lines.subList(mark, lines.size()).stream().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains));
    }

    /** What the call answered JS: its resolve or reject line. */
    private String call(String line) throws Exception {
        // Searching for a space from index 8 passes the one after "resolve" or "reject", so the
        // answer is the text after the method name, with strings still JSON-quoted; if no such
        // line comes back, the result is "".
        for (String l : app.call("ZYAccountModule." + line)) if (l.matches("(resolve|reject) ZYAccountModule\\..*")) return l.substring(l.indexOf(' ', 8) + 1);
        return "";
    }

    private boolean linked() throws Exception {
        String state = call("getIOTClientState []");
        // Linked means state 1 or 3, the states a start and a resume reach, plus a broker
        // connection for the phone's keyhash once its quotes are stripped.
        return (state.equals("1") || state.equals("3")) && broker.isConnected(call("getPhoneKeyhash []").replace("\"", ""));
    }

    @Before
    public void setUp() throws Exception {
        if (cloud == null) {
            cloud = new CloudServer(1).start(0);
            broker = new IotBroker();
            device = broker.addDevice(DEV);
        }
        // The cipher needs the cloud's key before the app boots.
        SessionCipher.serverPublicKey = cloud.publicKey();
        app = AppHarness.boot();
        call("setZotDomain [\"127.0.0.1\"]");
        call("setZotPort [" + cloud.port() + "]");
        // A login can outlast a test, but the remote login test ends it, so the next setUp
        // registers again; the verification code is read from the cloud's record, which
        // getRegistVerify creates.
        if (!call("isSDKLogin []").equals("true")) {
            String account = "139" + (10000000 + cloud.newId());
            call("getRegistVerify [\"" + account + "\",\"pw\"]");
            call("regist [\"" + account + "\",\"pw\",\"" + cloud.verifyCodes.get(account) + "\",\"android_0\",\"c\",\"zh\"]");
        }
        call("setIOTClient [\"" + broker.address() + "\",64]");
        // Gives the link about six seconds; if it is still down, stopping with -1 and starting
        // with 1 restarts the client before the final wait.
        for (int i = 0; i < 60 && !linked(); i++) Thread.sleep(100);
        if (!linked()) {
            call("toASyncStartOrStopIOTClient [-1]");
            call("toASyncStartOrStopIOTClient [1]");
        }
        await(() -> { try { return linked(); } catch (Exception e) { return false; } });
        mark = app.lines().size();
    }

    @Test
    public void eventNameGetters() throws Exception {
        assertEquals("\"iotClientStateChange\"", call("getIOTStateChangeEventName []"));
        assertEquals("\"sdkLoginStateChange\"", call("getSDKLoginStateChangeEventName []"));
        assertEquals("\"IOTEventChange\"", call("getIOTEventChangeEventName []"));
    }

    @Test
    public void linkPausesResumesStopsAndRestarts() throws Exception {
        assertEquals("1", call("isIOTConnect []"));
        assertEquals("64", call("getIOTHexTypeSize []"));
        // While paused, isIOTConnect answers 0; resuming with 1 gives state 3, not the 1 of a
        // fresh start.
        call("toASyncStartOrStopIOTClient [2]");
        await(() -> js("iotClientStateChange", "onPaused"));
        assertEquals("2", call("getIOTClientState []"));
        assertEquals("0", call("isIOTConnect []"));
        call("toASyncStartOrStopIOTClient [1]");
        await(() -> js("iotClientStateChange", "onResumed") && js("iotClientStateChange", "onIOTConnect"));
        assertEquals("3", call("getIOTClientState []"));
        // Sends answer with their request id as text, so "53" shows the resumed link took the
        // data.
        assertEquals("53", ZYAccountSDK.getZYAccountSDKInstance(RuntimeEnvironment.getApplication()).sendTransmitDataUseNormal(53, new byte[]{1}, DEV, false, false, true, 0));
        call("toASyncStartOrStopIOTClient [-1]");
        await(() -> js("iotClientStateChange", "onStopped"));
        assertEquals("-1", call("getIOTClientState []"));
        // Moving the mark past the resume's onIOTConnect makes the wait below need a new one after
        // the restart with 4.
        mark = app.lines().size();
        call("toASyncStartOrStopIOTClient [4]");
        await(() -> js("iotClientStateChange", "onStarted") && js("iotClientStateChange", "onIOTConnect"));
        assertEquals("1", call("getIOTClientState []"));
    }

    @Test
    public void appEventsWriteAndReadThePlayedDevice() throws Exception {
        // Writes answer with their id; the device then holds power and mode, and the mode write
        // also comes back to JS with a sync response for id 22.
        assertEquals("21", call("sendEventIntFromApp [21,\"power\",0,\"" + DEV + "\",0]"));
        assertEquals("22", call("sendEventStrFromApp [22,\"mode\",\"eco\",\"" + DEV + "\",0]"));
        await(() -> js("IOTEventChange", "onEventForAPP", "\"name\":\"mode\"", "eco", DEV) && js("onEventSyncResponseWithStatus", "22"));
        assertEquals(0, device.attrs.get("power"));
        assertEquals("eco", device.attrs.get("mode"));
        // Reads return what the test stores on the device, whether a string or a 6-byte array, as
        // events named after the attribute; a child read goes through its parent's keyhash.
        device.attrs.put("temp", "23C");
        assertEquals("41", call("sendEventToReadDevAttrFromAPP [41,\"" + DEV + "\",\"temp\",0]"));
        await(() -> js("IOTEventChange", "onEventForAPP", "\"name\":\"temp\"", "23C"));
        device.attrs.put("mac", new byte[6]);
        call("sendEventToReadDevAttrFromAPP [43,\"" + DEV + "\",\"mac\",0]");
        await(() -> js("IOTEventChange", "onEventForAPP", "\"name\":\"mac\""));
        assertEquals("42", call("sendEventToReadDevAttrFromChildDev [42,\"" + DEV + "\",\"" + CHILD + "\",\"temp\",0]"));
        await(() -> js("IOTEventChange", "onEventForChildDev", "\"name\":\"temp\""));
    }

    @Test
    public void childDevicesLogInAndOutThroughTheirParent() throws Exception {
        // Login answers -1 and logout -2 at once; the outcome follows as
        // onEventForChildDevLoginOrOut, and the parent's child set on the broker changes with it.
        assertEquals("-1", call("childDevLogin [\"" + CHILD + "\",\"" + DEV + "\"]"));
        await(() -> js("onEventForChildDevLoginOrOut", CHILD, "\"isLogin\":true", "\"isSuccess\":true") && device.children.contains(CHILD));
        assertEquals("-2", call("childDevLogout [\"" + CHILD + "\",\"" + DEV + "\"]"));
        await(() -> js("onEventForChildDevLoginOrOut", CHILD, "\"isLogin\":false", "\"isSuccess\":true") && !device.children.contains(CHILD));
        // A second logout of the detached child still reports, with isSuccess false.
        call("childDevLogout [\"" + CHILD + "\",\"" + DEV + "\"]");
        await(() -> js("onEventForChildDevLoginOrOut", CHILD, "\"isLogin\":false", "\"isSuccess\":false"));
    }

    @Test
    public void serverEventsReachJsAndRemoteLoginEndsTheSession() throws Exception {
        call("toASyncStartOrStopIOTClient [-1]");
        call("toASyncStartOrStopIOTClient [1]");
        await(() -> js("IOTEventChange", "onEventForAPP", "online@zot", DEV));
        // A second socket on the broker's port that presents the phone's own keyhash in a
        // ConnectPacket makes the app report sdkLoginFailure and drop its login.
        try (Socket other = new Socket("127.0.0.1", Integer.parseInt(broker.address().split(":")[1]))) {
            OutputStream out = other.getOutputStream();
            out.write(new ConnectPacket(30, Base64.getDecoder().decode(call("getPhoneKeyhash []").replace("\"", ""))).toBuffer().array());
            out.flush();
            await(() -> js("sdkLoginStateChange", "sdkLoginFailure"));
        }
        assertEquals("false", call("isSDKLogin []"));
    }

    /** Byte payloads do not cross the bridge: these are the SDK calls the module's byte[] methods make. */
    @Test
    public void hexAndChildDeviceEventsThroughTheSdk() throws Exception {
        IOTClientManager iot = IOTClientManager.getInstance(RuntimeEnvironment.getApplication());
        // The 152-byte blob reaches the device whole, and the child int event also comes back to
        // JS as onEventForChildDev.
        assertEquals("23", iot.sendEventHexFromApp(23, "blob", new byte[152], DEV, 0));
        iot.sendEventIntFromChildDev(31, "level", 5, DEV, CHILD, 0);
        iot.sendEventFromChildDev(33, 4, "raw", null, 0, "abcd".getBytes(StandardCharsets.UTF_8), DEV, CHILD, 0);
        await(() -> device.attrs.containsKey("raw") && js("onEventForChildDev", "\"name\":\"level\"", CHILD));
        assertEquals(152, ((byte[]) device.attrs.get("blob")).length);
        assertEquals(5, device.attrs.get("level"));
    }

    @Test
    public void transmitDataComesBackThroughTheSessionCrypto() throws Exception {
        IOTClientManager iot = IOTClientManager.getInstance(RuntimeEnvironment.getApplication());
        // Callbacks may run off the test thread while await reads the list.
        List<String> answers = new CopyOnWriteArrayList<>();
        // Each of the three send paths must hand its payload back with ok true, in any order.
        iot.sendTransmitDataUseAESSessionWithId(40000, "aes".getBytes(StandardCharsets.UTF_8), DEV, false, TransmitQOSLevelType.NeedAck_Auto, 0,
                (data, ok, type, msg) -> answers.add(new String(data, StandardCharsets.UTF_8) + " " + ok), true);
        iot.sendTransmitDataUseNormal(51, "xor".getBytes(StandardCharsets.UTF_8), DEV, false, false, true, TransmitQOSLevelType.NeedAck_Auto, 0,
                (data, ok, type, msg) -> answers.add(new String(data, StandardCharsets.UTF_8) + " " + ok), true);
        iot.sendTransmitDataInternalZYContent(52, "zy".getBytes(StandardCharsets.UTF_8), DEV, true, TransmitAuthType.NOAUTH, TransmitEncryptType.AES,
                TransmitQOSLevelType.NeedAck_Auto, 0, (data, ok, type, msg) -> answers.add(new String(data, StandardCharsets.UTF_8) + " " + ok), true);
        await(() -> answers.containsAll(Arrays.asList("aes true", "xor true", "zy true")));
    }

    @Test
    public void onlineListenerLeavingOnStopLeavesTheNextOneTold() throws Exception {
        IOTClientManager iot = IOTClientManager.getInstance(RuntimeEnvironment.getApplication());
        List<String> told = new CopyOnWriteArrayList<>();
        // This listener removes itself during the disconnect dispatch; the test passes only if the
        // second listener still hears that same disconnect.
        iot.addOnlineStatusListener(new Online.IOTOnlineListener() {
            public void onIOTConnect() {}
            public void onIOTDisConnect() { iot.removeOnlineStatusListener(this); }
        });
        iot.addOnlineStatusListener(new Online.IOTOnlineListener() {
            public void onIOTConnect() {}
            public void onIOTDisConnect() { told.add("down"); }
        });
        call("toASyncStartOrStopIOTClient [-1]");
        await(() -> js("iotClientStateChange", "onStopped") && told.contains("down"));
    }
}
