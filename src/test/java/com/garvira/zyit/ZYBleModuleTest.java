/*
 * Drives ZYBleModule's calls through AppHarness and checks what each one resolves, rejects or
 * emits as events, against a BleDeviceStandIn device and a CloudServer. Before each test, boot()
 * resets the SDK singletons, boots the app, logs in with a token and binds KEYHASH. The helpers
 * call, after, resolved and event turn the harness's text lines into results. Time moves only
 * inside after(), which steps Robolectric's main looper and sleeps briefly so the HTTP servers can
 * answer on their own threads. The tests cover scanning and filters, connecting with and without
 * bonding, device commands and frames, the firmware check, relaying attributes to an IoT broker,
 * and permission and service checks.
 */
package com.garvira.zyit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.util.Base64;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** ZYBleModule's jobs against the BLE device stand-in (and the HTTP cloud stand-in for the pairing password). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleDeviceStandIn.ShadowOtaUpdater.class, instrumentedPackages = "ota")
public class ZYBleModuleTest {
    /**
     * Twenty-eight characters long. scanFindAndFilters expects keyhash5 "K1wxy", which is the
     * first two characters followed by characters 24 to 26.
     */
    static final String KEYHASH = "K1abcdefghijklmnopqrstuvwxyz";
    /**
     * Static, so a single CloudServer is started once and reused by every test in the class; only
     * the token issued in boot() differs per test.
     */
    static CloudServer cloud;
    AppHarness app;
    BleDeviceStandIn device;

    @Before
    public void boot() throws Exception {
        // the SDK's singletons outlive a test in Robolectric's sandbox: each test starts them afresh
        AppHarness.reset("com.norterix.ble.BleUtil.instance", "app.ble.connect.BleConnectManager.instance",
                "app.ble.connect.BleScanner.instance", "com.garvira.zyit.ZYBleModule.bleSdk", "com.garvira.zyit.ZYBleModule.bleMsgListener");
        // Port 0 is passed to start; the port actually used is read back from the server wherever
        // it is needed.
        if (cloud == null) cloud = new CloudServer(1).start(0);
        AppHarness.useCloud(cloud).commit();
        // Grants scan, connect and both location permissions, so the permission checks pass until
        // permissionAndServiceChecks denies some of them again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        device = new BleDeviceStandIn("AA:BB:CC:DD:EE:01", KEYHASH, 200, 258, BleDeviceStandIn.NO_PAIRING);
        app = AppHarness.boot();
        // Logs the app in with a token that the CloudServer issues, before any call that talks to
        // the cloud.
        app.call("ZYAccountModule.setZotToken [\"" + cloud.issueToken("bleuser") + "\"]");
        // The bindDev answer can arrive after call returns, so lines keep being collected until
        // one names bindDev or 100 lines have been gathered.
        List<String> bound = new ArrayList<>(app.call("ZYAccountModule.bindDev [\"" + KEYHASH + "\", \"258\"]"));
        while (!bound.toString().contains("ZYAccountModule.bindDev") && bound.size() < 100) bound.addAll(after(100));
    }

    /** Lets ms of device time pass, in steps that give the HTTP stand-in real time to answer. */
    List<String> after(long ms) throws InterruptedException {
        // Advances in whole 100 ms steps, so the time is rounded up: 300 gives three steps, 150
        // gives two, and 0 runs no step and only collects the harness's news.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives threads outside the looper, such as the HTTP servers, time to
            // respond between virtual steps.
            Thread.sleep(10);
        }
        return app.news();
    }

    /**
     * Prefixes the module name, keeps the lines produced at once (the resolve or reject), then
     * appends whatever arrives during thenMs.
     */
    List<String> call(String line, long thenMs) throws Exception {
        List<String> out = new ArrayList<>(app.call("ZYBleModule." + line));
        out.addAll(after(thenMs));
        return out;
    }

    /**
     * Joins the lines with newlines so that tests can match on a single string.
     */
    String call(String line) throws Exception {
        return String.join("\n", call(line, 0));
    }

    /** What the call resolved with (as JSON text). */
    static String resolved(String out, String method) {
        // "resolve " is eight characters, so the search for a space from index 8 finds the one
        // after the method name. For example, "resolve ZYBleModule.isScanning true" yields "true".
        // If no resolve line matches, the whole output goes into the AssertionError.
        for (String l : out.split("\n")) if (l.startsWith("resolve ZYBleModule." + method + " ")) return l.substring(l.indexOf(' ', 8) + 1);
        throw new AssertionError(out);
    }

    /** The last event of that name among the lines (an array comes as "list"). */
    static JSONObject event(List<String> lines, String name) throws Exception {
        // Every matching line overwrites found, so the last event of that name wins.
        JSONObject found = null;
        for (String l : lines) {
            if (!l.startsWith("event " + name + " ")) continue;
            // 7 covers "event " plus the space after the name, so for an event named X the JSON
            // starts at index 8.
            Object v = new JSONTokener(l.substring(7 + name.length())).nextValue();
            // A bare array is wrapped under "list", which is why scan results are read with
            // getJSONArray("list").
            found = v instanceof JSONObject ? (JSONObject) v : new JSONObject().put("list", v);
        }
        assertNotNull(name + " in " + lines, found);
        return found;
    }

    /** The device's key is its default pairing password in the cloud, its PIN that or the one given; then scan and connect. */
    List<String> connect() throws Exception {
        return connect(null);
    }

    /**
     * The connection sequence is: read the pairing password from the API, check that the cache now
     * holds the same value, give it to the device, scan, let the device advertise, then connect.
     */
    List<String> connect(String password) throws Exception {
        String pwd = resolved(call("getDevBlePairPwdFromAPI [false, \"" + device.keyhash + "\"]"), "getDevBlePairPwdFromAPI");
        assertEquals(pwd, resolved(call("getDevDefaultBlePwdFromCache [\"" + device.keyhash + "\"]"), "getDevDefaultBlePwdFromCache"));
        // Both resolved values are JSON text, so the surrounding quotes are stripped before the
        // value becomes the device key.
        device.key = pwd.substring(1, pwd.length() - 1);
        device.pin = password != null ? password : device.key;
        // Scanning starts before the device advertises, and the 300 ms afterwards give the scan
        // time to report it.
        call("startScanBleDevice []");
        device.advertise(-50);
        after(300);
        // A null password concatenates as the JSON literal null. The 3000 ms cover the state
        // events that follow the immediate "connecting" answer.
        List<String> out = call("connectToBleDevice [\"" + device.keyhash + "\", " + (password == null ? null : "\"" + password + "\"") + "]", 3000);
        assertTrue(out.toString(), out.contains("resolve ZYBleModule.connectToBleDevice \"connecting\""));
        return out;
    }

    @Test
    public void scanFindAndFilters() throws Exception {
        assertTrue(call("startScanBleDevice []").startsWith("resolve"));
        assertTrue(call("isScanning []").contains("true"));
        device.advertise(-50);
        // Takes the first device in the array that the last BleScanResultEvent carried.
        JSONObject dev = event(after(300), "BleScanResultEvent").getJSONArray("list").getJSONObject(0);
        assertEquals(KEYHASH, dev.getString("keyhash"));
        assertEquals("K1wxy", dev.getString("keyhash5"));
        assertEquals("200", dev.getString("tenantId"));
        assertEquals("258", dev.getString("devTypeId"));
        // This device was built with NO_PAIRING, and the scan result is expected to report that no
        // pairing is needed.
        assertEquals(false, dev.getBoolean("maybeNeedPair"));
        assertTrue(call("getLastScanResult []").contains("\"id\":\"AA:BB:CC:DD:EE:01\""));
        // Lookup works with the five-character keyhash5. An unknown keyhash is rejected with code
        // 201 and a null keyhash with code 202.
        assertTrue(call("findBleDevice [\"K1wxy\"]").contains("\"keyhash\":\"" + KEYHASH + "\""));
        assertTrue(call("findBleDevice [\"K2abcdefghijklmnopqrstuvwxyz\"]").startsWith("reject ZYBleModule.findBleDevice {\"code\":\"201\""));
        assertTrue(call("findBleDevice [null]").contains("\"code\":\"202\""));
        assertTrue(call("stopScanBleDevice []").startsWith("resolve"));
        assertTrue(call("isScanning []").contains("false"));
        // A well-formed UUID is accepted as a filter, while a list holding a malformed one is
        // rejected.
        assertTrue(call("addScanFilterServiceUuid [\"0000abcd-0000-1000-8000-00805f9b34fb\"]").startsWith("resolve"));
        assertTrue(call("setScanFilterServiceUuids [[\"not-a-uuid\"]]").startsWith("reject"));
        // No password is cached for a keyhash that was never fetched, so the call fails with 201.
        assertTrue(call("getDevDefaultBlePwdFromCache [\"K3abcdefghijklmnopqrstuvwxyz\"]").contains("\"code\":\"201\""));
    }

    @Test
    public void connectCommandsDeviceFramesAndDisconnect() throws Exception {
        assertEquals("resolve ZYBleModule.getBleConnectedStateChangeEventName \"BleConnectedStateEvent\"", call("getBleConnectedStateChangeEventName []"));
        // State 6 is read from the last BleConnectedStateEvent that connect() collected.
        assertEquals(6, event(connect(), "BleConnectedStateEvent").getInt("state"));
        // The device must hold the same session key that the cloud stored in its devices table for
        // KEYHASH.
        assertEquals("the session key the cloud issued", cloud.table("devices").get(KEYHASH).getString("sessionKey"), device.sessionKey());
        assertTrue(call("getConnectState []").contains("\"state\":6"));
        assertTrue(call("getDeviceWriteReady []").contains("true"));
        assertTrue(call("getCurrentConnectedDevice []").contains(KEYHASH));

        // Each command carries a request id, which comes back in its event; the device's keyhash
        // and type id ride along.
        JSONObject info = event(call("sendBleToGetDevInfo [7]", 0), "BleMsgEventGetDevInfo");
        assertEquals(7, info.getInt("reqId"));
        assertEquals(KEYHASH, info.getString("keyhash"));
        assertEquals(258, info.getInt("devTypeId"));
        // Wi-Fi setup gets 1000 ms, because its progress event comes after the device has stored
        // the SSID and password.
        JSONObject wifi = event(call("sendBleToConfigWifi [8, \"home\", \"secret\"]", 1000), "ConfigWifiProgress");
        assertEquals(200, wifi.getInt("retcode"));
        assertEquals("home", device.ssid);
        assertEquals("secret", device.wifiPassword);
        assertEquals("1.2.3", event(call("sendBleToGetBinVersionAboutFota [9, \"" + KEYHASH + "\"]", 0), "BleMsgEventGetBinVer").getString("version"));
        // Sets the profile version to 2.0.0 and then reads it back through a separate request.
        assertEquals(10, event(call("sendBleToSetProfileAboutFota [10, \"" + KEYHASH + "\", \"2.0.0\"]", 0), "BleMsgEventGetProfile").getInt("reqId"));
        assertEquals("2.0.0", event(call("sendBleToGetProfileAboutFota [11, \"" + KEYHASH + "\"]", 0), "BleMsgEventGetProfile").getString("profileVersion"));
        assertEquals(12, event(call("sendStringAttrToBle [12, \"color\", \"red\"]", 0), "BleMsgEventAttr").getInt("reqId"));
        assertEquals("red", device.strings.get("color"));
        assertTrue(event(call("sendIntAttrToBle [13, \"level\", 42]", 0), "BleMsgEventAttr").getBoolean("isSuccess"));
        assertEquals(42, (int) device.ints.get("level"));
        // the device echoes what it is sent; 400 bytes go out and come back split into MTU-sized packets
        byte[] data = new byte[400];
        // i*7 wraps around as a byte (for example, i=37 gives 259, stored as 3), so all 400 bytes
        // form a pattern that is not uniform.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        List<String> echo = call("sendTransmitDataToBle [15, \"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\"]", 500);
        // The first line is the immediate resolve. The echoed bytes come from the last
        // BleMsgEventTransmit, decoded from Base64.
        assertEquals("resolve ZYBleModule.sendTransmitDataToBle \"200\"", echo.get(0));
        assertArrayEquals(data, Base64.decode(event(echo, "BleMsgEventTransmit").getString("value"), Base64.DEFAULT));

        // Messages the device starts itself surface as events; each one is checked after 100 ms.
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
        // Compared only after the notify call, which checks that the password from the refresh
        // event matches the device's PIN.
        assertEquals(device.pin, fresh.getString("password"));

        List<String> gone = call("disconnectBleConnect []", 500);
        assertTrue(gone.toString(), gone.contains("resolve ZYBleModule.disconnectBleConnect \"200\""));
        // After 500 ms, a state event with state 0 and isConnected false must appear, and
        // getConnectState must agree.
        assertTrue(gone.toString().contains("\"state\":0,\"isConnected\":false"));
        assertTrue(call("getConnectState []").contains("\"state\":0"));
    }

    @Test
    public void pairingDeviceBondsWithItsPin() throws Exception {
        // Pairing value 0 instead of NO_PAIRING makes this device require a bond before it talks.
        device = new BleDeviceStandIn("AA:BB:CC:DD:EE:03", KEYHASH, 200, 258, 0);
        List<String> out = connect("246810");
        // Ten more seconds let bonding and the link that follows finish.
        out.addAll(after(10000));
        assertEquals(BluetoothDevice.BOND_BONDED, device.device().getBondState());
        // A state of -3 must appear somewhere in the output, while the last state event is still
        // 6.
        assertTrue(out.toString(), out.toString().contains("\"state\":-3"));
        assertEquals(6, event(out, "BleConnectedStateEvent").getInt("state"));
        assertNotNull(device.sessionKey());
        // the ping of a pairing device also asks for the bin version (id 221); that answer stays inside
        assertTrue(device.received.contains(0xF6));
        assertFalse(out.toString(), out.toString().contains("\"desc\":\"binVersion\""));
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        device = new BleDeviceStandIn("AA:BB:CC:DD:EE:05", KEYHASH, 200, 258, 0);
        // The device expects 222222, but the connect call offers 111111.
        device.pin = "222222";
        call("startScanBleDevice []");
        device.advertise(-50);
        after(300);
        // 30 seconds let the bond attempt fail and the final state event arrive.
        List<String> out = call("connectToBleDevice [\"" + KEYHASH + "\", \"111111\"]", 30000);
        assertEquals(BluetoothDevice.BOND_NONE, device.device().getBondState());
        assertTrue("no link without the bond", device.received.isEmpty());
        assertEquals(-4, event(out, "BleConnectedStateEvent").getInt("state"));
    }

    @Test
    public void firmwareCheckOnDeviceReady() throws Exception {
        // A FotaServer holds one bin at version 2.0.0 with a true flag and 32 zero bytes. The SDK
        // preferences point the FOTA domain and port at it.
        com.garvira.standin.FotaServer fota = new com.garvira.standin.FotaServer().start();
        fota.addBin(200, 0, 258, "2.0.0", true, new byte[32]);
        RuntimeEnvironment.getApplication().getSharedPreferences("alnolor.sdk", 0).edit()
                .putString("zyit.app.fota.domain", "127.0.0.1").putInt("zyit.app.fota.port", fota.port()).commit();
        // offline (no IoT broker has it online), and it names a FOTA server: connecting runs the check
        device = new BleDeviceStandIn("AA:BB:CC:DD:EE:02", KEYHASH, 200, 258, BleDeviceStandIn.NO_PAIRING);
        // The device also reports this port as its FOTA server.
        device.fotaPort = fota.port();
        connect();
        after(5000);
        // Polls for up to 3000 steps of 100 ms until a verdict is stored under KEYHASH in the
        // ZYITBLESDKKP preferences.
        for (int i = 0; i < 3000 && !RuntimeEnvironment.getApplication().getSharedPreferences("ZYITBLESDKKP", 0).contains(KEYHASH); i++) after(100);
        // a second after DeviceReady the SDK reads the device's versions and reports them to the FOTA server the device names
        assertTrue(device.received.toString(), device.received.contains(0xF6) && device.received.contains(0xF2));
        // The FotaServer recorded the bin version 1.2.3 that the device reports.
        assertEquals("1.2.3", fota.devices.get(KEYHASH).getString("binVersion"));
        // the verdict (time, keyhash, bin newest, forced, profile newest) is kept, and a forced update blocks attribute sends
        String verdict = RuntimeEnvironment.getApplication().getSharedPreferences("ZYITBLESDKKP", 0).getString(KEYHASH, "");
        // Only the lines from the keyhash onward are matched; the time line before them varies and
        // is left unchecked.
        assertTrue(verdict, verdict.contains("\n" + KEYHASH + "\n0\n1\n"));
        // While a forced update is pending, the send returns the upgrade message instead of
        // reaching the device.
        assertTrue(call("sendStringAttrToBle [5, \"color\", \"red\"]").contains("请先升级设备"));
        fota.stop();
    }

    @Test
    public void relaysEventsAsTheDeviceToTheIotCloud() throws Exception {
        com.garvira.standin.IotBroker broker = new com.garvira.standin.IotBroker();
        byte[] id = new byte[20];
        java.util.Arrays.fill(id, (byte) 9);
        // Twenty bytes encode to 28 Base64 characters, the same length as KEYHASH.
        String kh = java.util.Base64.getEncoder().encodeToString(id);
        com.garvira.standin.IotBroker.Device dev = broker.addDevice(kh);
        // Builds an account number from a fresh cloud id, so that each run registers a new user.
        String account = "139" + (20000000 + cloud.newId());
        app.call("ZYAccountModule.getRegistVerify [\"" + account + "\",\"pw\"]");
        app.call("ZYAccountModule.regist [\"" + account + "\",\"pw\",\"" + cloud.verifyCodes.get(account) + "\",\"android_0\",\"c\",\"zh\"]");
        app.call("ZYAccountModule.bindDev [\"" + kh + "\", \"258\"]");
        app.call("ZYAccountModule.setIOTClient [\"" + broker.address() + "\",64]");
        // The regex keeps only the quoted string from the call's output.
        String phone = app.call("ZYAccountModule.getPhoneKeyhash []").toString().replaceAll(".*\"(.*)\".*", "$1");
        // Waits for up to 1000 steps until the broker sees the phone and the client state is 1 or
        // 3. At step 50 the client is stopped and started again.
        for (int i = 0; i < 1000 && !(broker.isConnected(phone) && app.call("ZYAccountModule.getIOTClientState []").toString().matches(".*State [13]\\].*")); i++) {
            if (i == 50) {
                app.call("ZYAccountModule.toASyncStartOrStopIOTClient [-1]");
                app.call("ZYAccountModule.toASyncStartOrStopIOTClient [1]");
            }
            after(100);
        }
        // Sending an event in the name of the bound device resolves "200"; arrival at the broker
        // is checked later.
        assertEquals("\"200\"", resolved(call("sendEventStrByBleDev [21, \"mode@zot\", \"eco\", \"" + kh + "\"]"), "sendEventStrByBleDev"));
        assertEquals("\"200\"", resolved(call("sendEventIntByBleDev [22, \"level@zot\", 3, \"" + kh + "\"]"), "sendEventIntByBleDev"));
        // the device's own "@zot" attributes go on to the cloud too
        device = new BleDeviceStandIn("AA:BB:CC:DD:EE:04", kh, 200, 258, BleDeviceStandIn.NO_PAIRING);
        assertEquals(6, event(connect(), "BleConnectedStateEvent").getInt("state"));
        device.sendStringAttr("color@zot", "blue");
        // Waits until all three attributes have reached the broker device.
        for (int i = 0; i < 3000 && !(dev.attrs.containsKey("mode@zot") && dev.attrs.containsKey("level@zot") && dev.attrs.containsKey("color@zot")); i++) after(100);
        assertEquals("eco", dev.attrs.get("mode@zot"));
        assertEquals(3, dev.attrs.get("level@zot"));
        assertEquals("blue", dev.attrs.get("color@zot"));
        broker.close();
    }

    @Test
    public void permissionAndServiceChecks() throws Exception {
        assertEquals("resolve ZYBleModule.checkLocationPermission true", call("checkLocationPermission []"));
        assertEquals("resolve ZYBleModule.checkBleService true", call("checkBleService []"));
        // With fine location and scan denied, the location check turns false, the BLE check
        // rejects with -201, and scanning is refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("resolve ZYBleModule.checkLocationPermission false", call("checkLocationPermission []"));
        assertTrue(call("checkBleService []").contains("\"code\":\"-201\""));
        assertTrue(call("startScanBleDevice []").startsWith("reject"));
        // With the adapter off, the BLE check rejects with 201, even though the permissions are
        // still denied.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(call("checkBleService []").contains("\"code\":\"201\""));
        // The location service check still passes after the permission was denied; it fails only
        // once location mode is off.
        assertEquals("resolve ZYBleModule.checkLocationService true", call("checkLocationService []"));
        android.provider.Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_OFF);
        assertTrue(call("checkLocationService []").contains("\"code\":\"201\""));
    }
}
