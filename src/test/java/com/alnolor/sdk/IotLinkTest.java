package com.alnolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alnolor.common.ZhuYunIT.payload.ConnectPacket;
import com.alnolor.common.endpoint.gen.ZyEventData;
import com.alnolor.protocol.status.Online;
import com.alnolor.sdk.dao.ZYSDKLoginStateListener;
import com.alnolor.zy.event.ZYEventResponseListenerWithResponse;
import com.alnolor.zy.event.ZYEventWithTargetType;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitQOSLevelType;
import com.garvira.standin.IotBroker;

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
import org.robolectric.annotation.Config;

/** The IoT link jobs, through the ZYBaseSDK / IOTClientManager calls IOTSDKModule makes, against the broker stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IotLinkTest {
    private static IotBroker broker;
    private static IotBroker.Device device;
    private static final String DEV = keyhash(7), CHILD = keyhash(8);
    private static final List<String> seen = new CopyOnWriteArrayList<>();
    private static ZYBaseSDK sdk;
    private static IOTClientManager iot;

    private static String keyhash(int seed) {
        byte[] b = new byte[20];
        Arrays.fill(b, (byte) seed);
        return Base64.getEncoder().encodeToString(b);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean saw(String prefix) {
        shadowOf(Looper.getMainLooper()).idle();
        return seen.stream().anyMatch(s -> s.startsWith(prefix));
    }

    @Before
    public void connect() throws Exception {
        if (broker == null) {
            broker = new IotBroker();
            device = broker.addDevice(DEV);
            device.attrs.put("power", 1);
            sdk = ZYAccountSDK.getZYAccountSDKInstance(RuntimeEnvironment.getApplication());
            iot = IOTClientManager.getInstance(RuntimeEnvironment.getApplication());
            iot.addEventListener(new ZYEventResponseListenerWithResponse() {
                public void onEventSyncResponseWithStatus(boolean ok, int id) { seen.add("sync " + ok + " " + id); }
                public void onEventForAPP(ZyEventData e, String dev, boolean read, boolean ok) { seen.add("app " + e.getAttrName() + "=" + value(e) + " " + dev + " read=" + read + " ok=" + ok); }
                public void onEventForChildDev(ZyEventData e, String dev, String child, boolean read, boolean ok) { seen.add("child " + e.getAttrName() + "=" + value(e) + " " + child + " read=" + read); }
                public void onEventForChildDevLoginOrOut(boolean ok, boolean login, String child, String dev) { seen.add("login=" + login + " ok=" + ok + " " + child); }
                public void onEventForAPPNeedResponse(ZyEventData e, String dev) { seen.add("need " + e.getAttrName()); }
                public void onEventForChildDevNeedResponse(ZyEventData e, String dev, String child) { seen.add("childneed " + e.getAttrName()); }
                public void onEventFailureWithEventId(int id) { seen.add("failure " + id); }
            });
            sdk.addZYClientOnlineListener(new Online.IOTOnlineListener() {
                public void onIOTConnect() { seen.add("online"); }
                public void onIOTDisConnect() { seen.add("offline"); }
            });
            sdk.setSDKLoginStateListener(new ZYSDKLoginStateListener() {
                public void sdkLoginSuccess() { seen.add("login ok"); }
                public void sdkLoginFailure(int code, String msg) { seen.add("login failure " + code); }
            });
            sdk.setIOTClient(broker.address(), null, 64);
        }
        if (sdk.getIOTClientState() != 1 && sdk.getIOTClientState() != 3 || !broker.isConnected(iot.getPhoneKeyhash())) {
            sdk.toASyncStartOrStopIOTClient(-1);
            sdk.toASyncStartOrStopIOTClient(1);
        }
        await(() -> (sdk.getIOTClientState() == 1 || sdk.getIOTClientState() == 3) && broker.isConnected(iot.getPhoneKeyhash()));
        seen.clear();
    }

    private static String value(ZyEventData e) {
        return e.getAttrType() == 2 ? String.valueOf(e.getAttrValue2()) : e.getAttrType() == 4 ? new String(e.getAttrValue3().array(), StandardCharsets.UTF_8) : e.getAttrValue1();
    }

    @Test
    public void linkStartsPausesResumesRestartsAndStops() throws Exception {
        assertTrue(broker.isConnected(sdk.getPhoneKeyhash()));
        assertEquals(64, sdk.getIOTHexTypeSize());
        sdk.toASyncStartOrStopIOTClient(2);
        await(() -> sdk.getIOTClientState() == 2 && !broker.isConnected(iot.getPhoneKeyhash()));
        sdk.toASyncStartOrStopIOTClient(1);
        await(() -> sdk.getIOTClientState() == 3 && broker.isConnected(iot.getPhoneKeyhash()));
        sdk.toASyncStartOrStopIOTClient(-1);
        await(() -> sdk.getIOTClientState() == -1 && saw("offline"));
        sdk.toASyncStartOrStopIOTClient(4);
        await(() -> sdk.getIOTClientState() == 1 && saw("online"));
    }

    @Test
    public void appEventsReachThePlayedDeviceAndItsAnswerComesBack() throws Exception {
        assertEquals("21", iot.sendEventIntFromApp(21, "power", 0, DEV, 0));
        await(() -> saw("app power=0 " + DEV));
        assertEquals("22", iot.sendEventStrFromApp(22, "mode", "eco", DEV, 0));
        assertEquals("23", iot.sendEventHexFromApp(23, "blob", new byte[150], DEV, 0));
        assertEquals("24", iot.sendEventFromApp(24, 1, "name", "lamp", 0, null, DEV, 0));
        await(() -> "lamp".equals(device.attrs.get("name")) && saw("sync true 24"));
        assertEquals(0, device.attrs.get("power"));
        assertEquals("eco", device.attrs.get("mode"));
        assertEquals(150, ((byte[]) device.attrs.get("blob")).length);
    }

    @Test
    public void childDeviceEventsCarryTheChild() throws Exception {
        iot.sendEventIntFromChildDev(31, "level", 5, DEV, CHILD, 0);
        iot.sendEventStrFromChildDev(32, "label", "hall", DEV, CHILD, 0);
        iot.sendEventFromChildDev(33, 4, "raw", null, 0, "ab".getBytes(StandardCharsets.UTF_8), DEV, CHILD, 0);
        await(() -> saw("child level=5 " + CHILD) && saw("child label=hall " + CHILD) && saw("child raw=ab " + CHILD));
    }

    @Test
    public void attributeReadsAnswerFromTheDeviceStore() throws Exception {
        device.attrs.put("temp", 23);
        iot.sendEventToReadDevAttr(41, DEV, "temp", 0, ZYEventWithTargetType.APP);
        await(() -> saw("app temp=23 " + DEV + " read=true ok=true"));
        iot.sendEventToReadDevAttr(42, DEV, "missing", 0, ZYEventWithTargetType.DEVICE);
        await(() -> saw("app missing= " + DEV + " read=true ok=false"));
        iot.sendEventToReadDevAttrFromChildDev(43, DEV, "temp", 0, CHILD);
        await(() -> saw("child temp=23 "));
    }

    @Test
    public void childDeviceLogsInAndOut() throws Exception {
        assertEquals("-1", iot.childDevLogin(CHILD, DEV));
        await(() -> saw("login=true ok=true " + CHILD) && device.children.contains(CHILD));
        assertEquals("1", sdk.devAttrs.get(CHILD).getValue());
        assertEquals("-2", iot.childDevLogout(CHILD, DEV));
        await(() -> saw("login=false ok=true " + CHILD) && !device.children.contains(CHILD));
        iot.childDevLogout(CHILD, DEV);
        await(() -> saw("login=false ok=false " + CHILD));
    }

    @Test
    public void inboundOnlineAndRemoteLoginEvents() throws Exception {
        sdk.devAttrs.remove(DEV);
        sdk.toASyncStartOrStopIOTClient(-1);
        sdk.toASyncStartOrStopIOTClient(1);
        await(() -> sdk.devAttrs.get(DEV) != null && "1".equals(sdk.devAttrs.get(DEV).getValue()) && saw("app online@zot=1 " + DEV));
        try (Socket other = new Socket("127.0.0.1", Integer.parseInt(broker.address().split(":")[1]))) {
            OutputStream out = other.getOutputStream();
            out.write(new ConnectPacket(30, Base64.getDecoder().decode(iot.getPhoneKeyhash())).toBuffer().array());
            out.flush();
            await(() -> saw("login failure 304"));
        }
        assertFalse(sdk.isSDKLogin());
    }

    @Test
    public void transmitDataComesBackThroughTheSessionCrypto() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        iot.sendTransmitDataUseAESSessionWithId(40000, "aes".getBytes(StandardCharsets.UTF_8), DEV, false,
                TransmitQOSLevelType.NeedAck_Auto, 0, (data, ok, type, msg) -> answers.add(new String(data, StandardCharsets.UTF_8) + " " + ok), true);
        iot.sendTransmitDataUseNormal(51, "xor".getBytes(StandardCharsets.UTF_8), DEV, false, false, true,
                TransmitQOSLevelType.NeedAck_Auto, 0, (data, ok, type, msg) -> answers.add(new String(data, StandardCharsets.UTF_8) + " " + ok), true);
        iot.sendTransmitDataInternalZYContent(52, "zy".getBytes(StandardCharsets.UTF_8), DEV, true, com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitAuthType.NOAUTH,
                com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitEncryptType.AES, TransmitQOSLevelType.NeedAck_Auto, 0,
                (data, ok, type, msg) -> answers.add(new String(data, StandardCharsets.UTF_8) + " " + ok), true);
        await(() -> answers.containsAll(Arrays.asList("aes true", "xor true", "zy true")));
    }
}
