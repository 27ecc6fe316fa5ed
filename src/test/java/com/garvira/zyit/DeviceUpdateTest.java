/*
 * Checks that a device firmware check started from JS reaches a local FotaServer and comes back to
 * JS as ZYFotaEventChange events. The test first registers a newer binary and a device that
 * reports an older version with a stored percentage. It then boots the app and points the FOTA
 * client at the server, setting the domain through the module and the port on the ZYFotaAPI
 * singleton. Last, it reads the check event and then the progress event.
 */
package com.garvira.zyit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnolor.sdk.ZYFotaAPI;
import com.garvira.standin.FotaServer;
import com.garvira.start.AppHarness;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUpdateTest {
    /** The first ZYFotaEventChange event sent to JS with that func, waiting for it. */
    private static JSONObject event(AppHarness app, String func) throws Exception {
        // Each of up to 6000 rounds advances the paused main looper by 10 ms and sleeps 10 ms, so
        // a miss takes at least a minute of real time; lines are rescanned from the start, so the
        // first matching event ever sent wins.
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (String l : app.lines()) {
                if (l.startsWith("event ZYFotaEventChange ") && l.contains("\"func\":\"" + func + "\"")) {
                    return new JSONObject(l.substring("event ZYFotaEventChange ".length()));
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + func + " event in " + app.lines());
    }

    @Test
    public void checksDeviceFirmwareAndItsUpdateProgress() throws Exception {
        FotaServer server = new FotaServer().start();
        server.addBin(6, 1, 11, "3.1.0", false, new byte[128]);
        server.addDevice("KH-dev", 6, 11, 1, "3.0.0");
        // The progress event later reports this stored value, 35, for the device.
        server.devices.get("KH-dev").put("percentage", 35);
        AppHarness app = AppHarness.boot();
        app.call("ZYAccountModule.setFotaDomain [\"127.0.0.1\"]");
        ZYFotaAPI.getInstance(app.app).setFotaPort(server.port());

        app.call("ZYAccountModule.checkDevUpdateVersion [\"KH-dev\"]");
        JSONObject check = event(app, "check");
        assertEquals(1, check.getInt("retcode"));
        assertFalse(check.getBoolean("isNewest"));
        assertEquals("3.0.0", check.getString("currentVersion"));
        assertEquals("3.1.0", check.getString("newVersion"));
        JSONObject progress = event(app, "progress");
        assertEquals("KH-dev", progress.getString("keyhash"));
        assertEquals(35, progress.getInt("progress"));
        server.stop();
    }
}
