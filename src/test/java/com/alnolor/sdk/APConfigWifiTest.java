/*
 * Drives the Wi-Fi handover through ZYAccountModule calls on a booted AppHarness while the phone
 * is on the device's hotspot and a WifiDeviceStandIn listens on port 9999. Each test starts the
 * device, boots the app, sends a network name and password, polls the JS output for the resolve,
 * then checks what the device received. The device fields are read only after the awaited resolve,
 * so by then they hold the handed-over values.
 */
package com.alnolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvira.standin.WifiDeviceStandIn;
import com.garvira.start.AppHarness;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APConfigWifiTest {
    /** Boots the app with the phone on the device's hotspot; its address makes the gateway 127.0.0.1. */
    private static AppHarness bootOnHotspot() throws Exception {
        AppHarness app = AppHarness.boot();
        AppHarness.reset("com.alnolor.sdk.ApConfigManager.instance"); // a singleton: each test starts it afresh on its own app
        // the SDK keeps the context it was first given
        AppHarness.onHotspot(ApConfigManager.getInstance(app.app).context);
        // Gives the SDK the access point name dev_ap, which getDevAPInfoSSID and getCurrentWifi
        // are then expected to resolve with.
        app.call("ZYAccountModule.setDevAPInfo [\"dev_ap\",\"\"]");
        return app;
    }

    /** The first line to JS starting so, waiting for it while the clock runs. */
    private static String await(AppHarness app, String prefix) throws InterruptedException {
        // Each pass moves the main looper clock 10 ms and sleeps 10 ms of real time, so 6000
        // passes give about 60 s of each before null comes back; every pass rescans all lines, so
        // the earliest matching line wins.
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (String l : app.lines()) if (l.startsWith(prefix)) return l;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void handsTheWifiToTheDeviceAndResolvesWithItsIdentity() throws Exception {
        // The device is started before the app boots, with a keyhash, 12 and 345 that the
        // startAPConfigWifi resolve must carry back as keyhash, tenantId and devTypeId.
        WifiDeviceStandIn device = new WifiDeviceStandIn("KH0123456789abcdef0123456789", 12, 345).start(9999);
        AppHarness app = bootOnHotspot();
        assertTrue(app.call("ZYAccountModule.getDevAPInfoSSID []").contains("resolve ZYAccountModule.getDevAPInfoSSID \"dev_ap\""));
        assertTrue(app.call("ZYAccountModule.getCurrentWifi []").contains("resolve ZYAccountModule.getCurrentWifi \"dev_ap\""));
        assertTrue(app.call("ZYAccountModule.getTargetWifiScanInfo [\"home\"]").get(0).contains("\"bssid\":\"02:00:00:00:00:02\""));

        app.call("ZYAccountModule.startAPConfigWifi [\"home\",\"pw123456\"]");
        String done = await(app, "resolve ZYAccountModule.startAPConfigWifi ");
        assertEquals("home", device.ssid);
        assertEquals("pw123456", device.password);
        assertNotNull(done);
        assertTrue(done, done.contains("\"keyhash\":\"KH0123456789abcdef0123456789\""));
        assertTrue(done.contains("\"devTypeId\":345") && done.contains("\"tenantId\":12"));
        // A second handover to the same device replaces the password; the "desc" prefix in the
        // awaited line tells this resolve apart from the earlier one.
        app.call("ZYAccountModule.startAPConfigWifiOnly [\"home\",\"pw2\"]");
        assertNotNull(await(app, "resolve ZYAccountModule.startAPConfigWifiOnly {\"desc\""));
        assertEquals("pw2", device.password);
        assertTrue(app.call("ZYAccountModule.connectWifi [\"home\",\"pw123456\"]").contains("resolve ZYAccountModule.connectWifi null"));
        device.stop();
    }

    @Test
    public void handsAnOpenNetworkToTheDeviceWithAnEmptyPassword() throws Exception {
        WifiDeviceStandIn device = new WifiDeviceStandIn("KH0123456789abcdef0123456789", 12, 345).start(9999);
        AppHarness app = bootOnHotspot();
        // A JSON null password must reach the device as an empty string, with the network name
        // unchanged.
        app.call("ZYAccountModule.startAPConfigWifiOnly [\"home\",null]");
        String done = await(app, "resolve ZYAccountModule.startAPConfigWifiOnly {\"desc\"");
        assertEquals("", device.password);
        assertEquals("home", device.ssid);
        assertNotNull(done);
        device.stop();
    }
}
