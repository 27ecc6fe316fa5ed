package com.garvira.zyit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.util.Base64;

import com.alnolor.sdk.utils.crypto.SessionCipher;
import com.garvira.standin.BleDeviceStandIn;
import com.garvira.standin.CloudServer;
import com.garvira.start.AppHarness;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** ZYBleModule's jobs against the BLE device stand-in (and the HTTP cloud stand-in for the pairing password). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleDeviceStandIn.ShadowOtaUpdater.class, instrumentedPackages = "ota")
public class ZYBleModuleTest {
    static final String KEYHASH = "K1abcdefghijklmnopqrstuvwxyz";
    static CloudServer cloud;
    AppHarness app;
    BleDeviceStandIn device;

    @Before
    public void boot() throws Exception {
        // the SDK's singletons outlive a test in Robolectric's sandbox: each test starts them afresh
        for (String f : new String[]{"com.norterix.ble.BleUtil.instance", "app.ble.connect.BleConnectManager.instance",
                "app.ble.connect.BleScanner.instance", "com.garvira.zyit.ZYBleModule.bleSdk", "com.garvira.zyit.ZYBleModule.bleMsgListener"}) {
            Field field = Class.forName(f.substring(0, f.lastIndexOf('.'))).getDeclaredField(f.substring(f.lastIndexOf('.') + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        if (cloud == null) cloud = new CloudServer(1).start(0);
        SessionCipher.serverPublicKey = cloud.publicKey();
        RuntimeEnvironment.getApplication().getSharedPreferences("alnolor.sdk", 0).edit()
                .putString("zy.zot.server", "127.0.0.1").putInt("zy.zot.server.port", cloud.port()).putInt("zy.zot.tenantId", 1)
                .putString("zy.zot.dnsserverIP", "127.0.0.1").putString("zy.zot.dnsserverDomain", "127.0.0.1")
                .putInt("zy.zot.dnsserverPort", cloud.port()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        device = new BleDeviceStandIn("AA:BB:CC:DD:EE:01", KEYHASH, 5, 258, BleDeviceStandIn.NO_PAIRING, null);
        app = AppHarness.boot();
        app.call("ZYAccountModule.setZotToken [\"" + cloud.issueToken("bleuser") + "\"]");
        List<String> bound = new ArrayList<>(app.call("ZYAccountModule.bindDev [\"" + KEYHASH + "\", \"258\"]"));
        while (!bound.toString().contains("ZYAccountModule.bindDev") && bound.size() < 100) bound.addAll(after(100));
    }

    /** Lets ms of device time pass, in steps that give the HTTP stand-in real time to answer. */
    List<String> after(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return app.news();
    }

    List<String> call(String line, long thenMs) throws Exception {
        List<String> out = new ArrayList<>(app.call("ZYBleModule." + line));
        out.addAll(after(thenMs));
        return out;
    }

    String call(String line) throws Exception {
        return String.join("\n", call(line, 0));
    }

    /** The last event of that name among the lines (an array comes as "list"). */
    static JSONObject event(List<String> lines, String name) throws Exception {
        JSONObject found = null;
        for (String l : lines) {
            if (!l.startsWith("event " + name + " ")) continue;
            Object v = new JSONTokener(l.substring(7 + name.length())).nextValue();
            found = v instanceof JSONObject ? (JSONObject) v : new JSONObject().put("list", v);
        }
        assertNotNull(name + " in " + lines, found);
        return found;
    }

    /** The device's pairing password from the cloud becomes its PIN; then scan and connect. */
    List<String> connect() throws Exception {
        String pwd = call("getDevBlePairPwdFromAPI [false, \"" + KEYHASH + "\"]");
        assertTrue(pwd, pwd.startsWith("resolve"));
        device.pin = pwd.substring(pwd.indexOf('"') + 1, pwd.lastIndexOf('"'));
        assertEquals(pwd.replace("getDevBlePairPwdFromAPI", "getDevDefaultBlePwdFromCache"), call("getDevDefaultBlePwdFromCache [\"" + KEYHASH + "\"]"));
        call("startScanBleDevice []");
        device.advertise(-50);
        after(300);
        List<String> out = call("connectToBleDevice [\"" + KEYHASH + "\", null]", 3000);
        assertTrue(out.toString(), out.contains("resolve ZYBleModule.connectToBleDevice \"connecting\""));
        return out;
    }

    @Test
    public void scanFindAndFilters() throws Exception {
        assertTrue(call("startScanBleDevice []").startsWith("resolve"));
        assertTrue(call("isScanning []").contains("true"));
        device.advertise(-50);
        JSONObject dev = event(after(300), "BleScanResultEvent").getJSONArray("list").getJSONObject(0);
        assertEquals(KEYHASH, dev.getString("keyhash"));
        assertEquals("K1wxy", dev.getString("keyhash5"));
        assertEquals("5", dev.getString("tenantId"));
        assertEquals("258", dev.getString("devTypeId"));
        assertEquals(false, dev.getBoolean("maybeNeedPair"));
        assertTrue(call("getLastScanResult []").contains("\"id\":\"AA:BB:CC:DD:EE:01\""));
        assertTrue(call("findBleDevice [\"K1wxy\"]").contains("\"keyhash\":\"" + KEYHASH + "\""));
        assertTrue(call("findBleDevice [\"K2abcdefghijklmnopqrstuvwxyz\"]").startsWith("reject ZYBleModule.findBleDevice {\"code\":\"201\""));
        assertTrue(call("findBleDevice [null]").contains("\"code\":\"202\""));
        assertTrue(call("stopScanBleDevice []").startsWith("resolve"));
        assertTrue(call("isScanning []").contains("false"));
        assertTrue(call("addScanFilterServiceUuid [\"0000abcd-0000-1000-8000-00805f9b34fb\"]").startsWith("resolve"));
        assertTrue(call("setScanFilterServiceUuids [[\"not-a-uuid\"]]").startsWith("reject"));
        assertTrue(call("getDevDefaultBlePwdFromCache [\"K3abcdefghijklmnopqrstuvwxyz\"]").contains("\"code\":\"201\""));
    }

    @Test
    public void connectCommandsDeviceFramesAndDisconnect() throws Exception {
        assertEquals("resolve ZYBleModule.getBleConnectedStateChangeEventName \"BleConnectedStateEvent\"", call("getBleConnectedStateChangeEventName []"));
        assertEquals(6, event(connect(), "BleConnectedStateEvent").getInt("state"));
        assertNotNull("session key agreed", device.sessionKey());
        assertTrue(call("getConnectState []").contains("\"state\":6"));
        assertTrue(call("getDeviceWriteReady []").contains("true"));
        assertTrue(call("getCurrentConnectedDevice []").contains(KEYHASH));

        JSONObject info = event(call("sendBleToGetDevInfo [7]", 0), "BleMsgEventGetDevInfo");
        assertEquals(7, info.getInt("reqId"));
        assertEquals(KEYHASH, info.getString("keyhash"));
        assertEquals(258, info.getInt("devTypeId"));
        JSONObject wifi = event(call("sendBleToConfigWifi [8, \"home\", \"secret\"]", 1000), "ConfigWifiProgress");
        assertEquals(200, wifi.getInt("retcode"));
        assertEquals("home", device.ssid);
        assertEquals("secret", device.wifiPassword);
        assertEquals("1.2.3", event(call("sendBleToGetBinVersionAboutFota [9, \"" + KEYHASH + "\"]", 0), "BleMsgEventGetBinVer").getString("version"));
        assertEquals(10, event(call("sendBleToSetProfileAboutFota [10, \"" + KEYHASH + "\", \"2.0.0\"]", 0), "BleMsgEventGetProfile").getInt("reqId"));
        assertEquals("2.0.0", event(call("sendBleToGetProfileAboutFota [11, \"" + KEYHASH + "\"]", 0), "BleMsgEventGetProfile").getString("profileVersion"));
        assertEquals(12, event(call("sendStringAttrToBle [12, \"color\", \"red\"]", 0), "BleMsgEventAttr").getInt("reqId"));
        assertEquals("red", device.strings.get("color"));
        assertTrue(event(call("sendIntAttrToBle [13, \"level\", 42]", 0), "BleMsgEventAttr").getBoolean("isSuccess"));
        assertEquals(42, (int) device.ints.get("level"));
        // the device echoes what it is sent; 400 bytes go out and come back split into MTU-sized packets
        byte[] data = new byte[400];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        List<String> echo = call("sendTransmitDataToBle [15, \"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\"]", 500);
        assertEquals("resolve ZYBleModule.sendTransmitDataToBle \"200\"", echo.get(0));
        assertArrayEquals(data, Base64.decode(event(echo, "BleMsgEventTransmit").getString("value"), Base64.DEFAULT));

        device.sendStringAttr("mode", "eco");
        JSONObject attr = event(after(100), "BleMsgEventAttr");
        assertEquals("received", attr.getString("type"));
        assertEquals("eco", attr.getString("value"));
        device.sendIntAttr("temp", 21);
        assertEquals(21, event(after(100), "BleMsgEventAttr").getInt("value"));
        device.sendNeedPassword();
        assertTrue(event(after(100), "BleMsgEventNeedSetPwd").getBoolean("isNoPwd"));
        device.sendError();
        assertEquals(201, event(after(100), "BleMsgEventResponseErr").getInt("retcode"));

        JSONObject fresh = event(call("sendBleToGetRefreshBlePwd [14, \"" + KEYHASH + "\"]", 0), "BleMsgEventResetPwd");
        assertEquals("validPwd", event(call("sendBleToNotifyBlePwdValid [17, true, \"" + KEYHASH + "\"]", 0), "BleMsgEventResetPwd").getString("desc"));
        assertEquals(device.pin, fresh.getString("password"));

        List<String> gone = call("disconnectBleConnect []", 500);
        assertTrue(gone.toString(), gone.contains("resolve ZYBleModule.disconnectBleConnect \"200\""));
        assertTrue(gone.toString().contains("\"state\":0,\"isConnected\":false"));
        assertTrue(call("getConnectState []").contains("\"state\":0"));
    }

    @Test
    public void permissionAndServiceChecks() throws Exception {
        assertEquals("resolve ZYBleModule.checkLocationPermission true", call("checkLocationPermission []"));
        assertEquals("resolve ZYBleModule.checkBleService true", call("checkBleService []"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("resolve ZYBleModule.checkLocationPermission false", call("checkLocationPermission []"));
        assertTrue(call("checkBleService []").contains("\"code\":\"-201\""));
        assertTrue(call("startScanBleDevice []").startsWith("reject"));
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(call("checkBleService []").contains("\"code\":\"201\""));
        assertEquals("resolve ZYBleModule.checkLocationService true", call("checkLocationService []"));
        android.provider.Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_OFF);
        assertTrue(call("checkLocationService []").contains("\"code\":\"201\""));
    }
}
