/*
 * Runs location alerts through LocationMonitorUtil and LocationMonitorBroadcastReceiver for a
 * registered user who has bound a single BleDeviceStandIn lock. Each test gets fresh singletons,
 * including LocationMonitorUtil's, and its own CloudServer, which stopCloud shuts down afterwards.
 * The tests check notifications when moving out of and back into a monitored area, that location
 * updates are requested again after a background fix, and, for a proximity alert, that request
 * codes are saved, a notification is shown, and the near device's attribute is written to the
 * cloud.
 */
package com.garvira.zyit.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.garvira.standin.BleDeviceStandIn;
import com.garvira.standin.CloudServer;
import com.garvira.start.AppHarness;
import com.garvira.zyit.utils.location.LocationMonitorUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Location alerts: ZYAccountModule -> LocationMonitorUtil -> LocationMonitorBroadcastReceiver: area notification, BLE scan, and the near device's attribute written to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class LocationAlertTest {
    static final String KEYHASH = "L1abcdefghijklmnopqrstuvwxyz";

    CloudServer cloud;
    BleDeviceStandIn lock;
    AppHarness app;

    @Before
    public void bootWithABoundDevice() throws Exception {
        AppHarness.reset("com.norterix.ble.BleUtil.instance", "app.ble.connect.BleConnectManager.instance",
                "app.ble.connect.BleScanner.instance", "com.garvira.zyit.utils.location.LocationMonitorUtil.instance");
        // A new CloudServer is created for every test and stopped in stopCloud, so the tables of
        // one test do not carry over to the next.
        cloud = new CloudServer(1).start(0);
        AppHarness.useCloud(cloud).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        lock = new BleDeviceStandIn("AA:BB:CC:DD:EE:21", KEYHASH, 200, 258, BleDeviceStandIn.NO_PAIRING);
        app = AppHarness.boot();
        // Points the account SDK at this test's CloudServer on the local host.
        com.alnolor.sdk.ZYAccountSDK sdk = com.alnolor.sdk.ZYAccountSDK.getZYAccountSDKInstance(app.app);
        sdk.setZotDomain("127.0.0.1");
        sdk.setZotPort(cloud.port());
        app.call("ZYAccountModule.getRegistVerify [\"13900000002\", \"pw\"]");
        // Registers using the verification code that the cloud recorded for the number in the
        // previous call.
        app.call("ZYAccountModule.regist [\"13900000002\", \"pw\", \"" + cloud.verifyCodes.get("13900000002") + "\", \"android_0\", \"c\", \"zh\"]");
        app.call("ZYAccountModule.bindDev [\"" + KEYHASH + "\", \"258\"]");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** JS starts monitoring where the phone is: leaving and coming back tell the area's notifications with the device's name. */
    @Test
    @Config(shadows = AppHarness.ShadowGeofences.class)
    public void monitoringTheCurrentLocationTellsLeavingAndComingBack() throws Exception {
        // Names the device, so the area notifications can carry that name.
        app.call("ZYAccountModule.setDevAttrs [\"" + KEYHASH + "\", \"devname@zot\", \"Lock\"]");
        AppHarness.ShadowGeofences.move(app.app, 30.1, 120.2);
        // Starts monitoring a 100-unit radius around the current position.
        assertTrue(app.call("ZYAccountModule.starMonitorRegionInCurrentLocationWithKeyhash [\"" + KEYHASH + "\", \"100\", \"home\"]")
                .contains("resolve ZYAccountModule.starMonitorRegionInCurrentLocationWithKeyhash 200"));
        // A 0.1 degree change in latitude is about 11 km, so the first move leaves the area and
        // the second move returns to it.
        AppHarness.ShadowGeofences.move(app.app, 30.2, 120.2);
        app.idle();
        AppHarness.ShadowGeofences.move(app.app, 30.1, 120.2);
        app.idle();
        List<String> told = new ArrayList<>();
        StatusBarNotification[] shown = app.app.getSystemService(NotificationManager.class).getActiveNotifications();
        // Sorting by id gives the collected texts a fixed order.
        Arrays.sort(shown, Comparator.comparingInt(StatusBarNotification::getId));
        for (StatusBarNotification n : shown) {
            Bundle extras = n.getNotification().extras;
            if (extras.getString(Notification.EXTRA_TITLE).startsWith("区域0")) told.add(extras.getString(Notification.EXTRA_TEXT));
        }
        // Three area notifications are expected: one from starting inside the area, one from
        // leaving, and one from coming back.
        assertEquals(Arrays.asList("靠近 Lock", "离开 Lock", "靠近 Lock"), told);
    }

    /** A fix while the app is in the background asks for the updates again ten seconds later. */
    @Test
    public void aFixInTheBackgroundAsksForUpdatesAgain() throws Exception {
        LocationMonitorUtil util = LocationMonitorUtil.getInstance(app.app);
        // Pausing and stopping the activity puts the app in the background before the fix arrives.
        app.activity.pause().stop();
        LocationManager locations = app.app.getSystemService(LocationManager.class);
        android.location.Location at = new android.location.Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(30.1);
        at.setLongitude(120.2);
        shadowOf(locations).simulateLocation(at);
        app.idle();
        // Removing the listener by hand means it can only be registered again if the code
        // re-requests updates.
        locations.removeUpdates(util);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(util));
    }

    @Test
    public void enteringAnAreaNotifiesAndControlsTheNearDevice() throws Exception {
        LocationMonitorUtil util = LocationMonitorUtil.getInstance(app.app);
        util.addProximityAlert(KEYHASH, "Lock", 30.1, 120.2, "Home");
        util.addProximityAlert("L2abcdefghijklmnopqrstuvwxyz", "Gate", 30.3, 120.4, "Yard");
        // Re-adding the first alert must leave lastRequestCode at 2 and put an entry with request
        // code 0 at index 1 of the saved list.
        util.addProximityAlert(KEYHASH, "Lock", 30.1, 120.2, "Home"); // the first alert, added again, keeps its request code 0
        JSONObject saved = new JSONObject(app.app.getSharedPreferences("LocationMonitorInfo", 0).getString("CacheKeyRequestCode_PendingIntent", null));
        assertEquals(2, saved.getInt("lastRequestCode"));
        assertEquals(0, saved.getJSONArray("list").getJSONObject(1).getInt("requestCode"));
        Intent alert = new Intent(LocationMonitorBroadcastReceiver.Action)
                .setClassName("com.garvira", "com.garvira.zyit.receiver.LocationMonitorBroadcastReceiver");
        // With FLAG_NO_CREATE, this only finds the PendingIntent that was registered under request
        // code 0. Sending it with the entering extra stands for arriving in that alert's area.
        PendingIntent.getBroadcast(app.app, 0, alert, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app.app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        app.idle();
        NotificationManager nm = app.app.getSystemService(NotificationManager.class);
        Notification area = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(area.extras.getString(Notification.EXTRA_TITLE).startsWith("区域0"));
        assertEquals("靠近Home Lock", area.extras.getString(Notification.EXTRA_TEXT));

        // The lock starts advertising after the entry so that the scan it triggered can find it.
        lock.advertise(-50);
        JSONObject dev = cloud.table("devices").get(KEYHASH);
        // Polls for up to 6000 rounds (100 ms of looper time plus 10 ms of real time each) until
        // the cloud's device record has devname@zot.
        for (int i = 0; i < 6000 && !dev.getJSONObject("attrs").has("devname@zot"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals("自动控制", dev.getJSONObject("attrs").getJSONObject("devname@zot").getString("value"));
        boolean told = false;
        // Keeps idling until some notification's text starts with the success text that names
        // Lock.
        for (int i = 0; i < 6000 && !told; i++, Thread.sleep(10)) {
            app.idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) told |= ("" + n.extras.getString(Notification.EXTRA_TEXT)).startsWith("成功自动控制Lock");
        }
        assertTrue(told);
    }
}
