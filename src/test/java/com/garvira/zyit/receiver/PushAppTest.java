/*
 * Drives push through the app. Consent starts push and reports the channel id to a CloudServer. A
 * message broadcast shows a window head toast, whose call button writes a calling attribute and
 * opens the device page. A notification click becomes a NotificationClickEvent, and consent stored
 * earlier starts push after 120 s. setUp clears the push singletons by reflection, sets the ROM
 * type to OTHER, and points the SDK at the shared server. The helpers await and waitFor pump the
 * main looper with short real sleeps, because the server answers on other threads.
 */
package com.garvira.zyit.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.sdk.entity.ZYUser;
import com.alnolor.sdk.utils.crypto.SessionCipher;
import com.baidu.android.pushservice.PushManager;
import com.garvira.MainActivity;
import com.garvira.R;
import com.garvira.standin.CloudServer;
import com.garvira.start.AppHarness;
import com.garvira.zyit.services.windowToast.WindowHeadToast;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.ZYITPushUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Push through the app: consent -> start -> bind -> cloud; a message -> head toast -> call answer; a tap -> NotificationClickEvent. */
@RunWith(RobolectricTestRunner.class)
public class PushAppTest {
    /**
     * Static, so a single server is started and shared by all tests; each test logs in with its
     * own account.
     */
    private static CloudServer server;
    private AppHarness app;
    private ZYAccountSDK sdk;
    private String userId;

    @Before
    public void setUp() throws Exception {
        if (server == null) server = new CloudServer(1).start(0);
        SessionCipher.serverPublicKey = server.publicKey();
        app = AppHarness.boot();
        // Clears the push, toast and receiver singletons and the listener, so that no state from
        // an earlier test is reused.
        setStatic(ZYITPushUtils.class, "instance", null);
        setStatic(WindowHeadToast.class, "instance", null);
        setStatic(ZYITPushBroadcastReceiver.class, "windowHeadToast", null);
        InternalZYITPushMessageListener.listener = null;
        setStatic(OSUtils.class, "os", OSUtils.ROM_TYPE.OTHER);
        sdk = ZYAccountSDK.getZYAccountSDKInstance(app.app);
        sdk.setZotDomain("127.0.0.1");
        sdk.setZotPort(server.port());
    }

    @After
    public void tearDown() {
        // Undoes the manufacturer set during the consent test.
        ShadowBuild.reset();
    }

    /**
     * Sets a static field even when it is private, by making it accessible first.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Waits up to 12000 rounds of 5 ms for a callback. It then clears the reference so that the
     * same holder can take the next answer.
     */
    private Object[] await(AtomicReference<Object[]> got) throws Exception {
        for (int i = 0; i < 12000 && got.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Object[] a = got.get();
        assertNotNull("no answer", a);
        got.set(null);
        return a;
    }

    /**
     * Up to 6000 rounds of idle plus 10 ms sleep; then asserts one final time.
     */
    private void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private JSONObject login(String account) throws Exception {
        AtomicReference<Object[]> got = new AtomicReference<>();
        sdk.getRegistVerify(account, "pw", (c, m) -> got.set(new Object[]{c, m}));
        await(got);
        sdk.regist(account, "pw", server.verifyCodes.get(account), ZYUser.PhonePushEnum.BaiDuCloud, "", "zh", (t, c, m) -> got.set(new Object[]{t, c, m}));
        // The registration callback's second value is the result code, which must be 200.
        assertEquals(200, await(got)[1]);
        // The server's own user record is returned, and tests poll it for fields that the server
        // writes later, such as channelId.
        JSONObject user = server.users.get(account);
        userId = user.getString("userId");
        return user;
    }

    private void addDevice(String keyhash) throws Exception {
        // Writes a device row directly into the cloud table, giving this user level 1 and push
        // enabled, then has the app fetch the device list.
        server.table("devices").put(keyhash, new JSONObject().put("keyhash", keyhash).put("devTypeId", 1).put("attrs", new JSONObject())
                .put("users", new JSONObject().put(userId, new JSONObject().put("level", 1).put("pushSwitch", true))));
        app.call("ZYAccountModule.getDevListWithSomeAttrs []");
    }

    private List<View> toastViews() {
        List<View> views = new java.util.ArrayList<>();
        // Keeps only the window views that contain the head toast layout.
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.app.getSystemService(WindowManager.class))).getViews())
            if (v.findViewById(R.id.header_toast_re) != null) views.add(v);
        return views;
    }

    private void baidu(String action, String key, String value, String extra) {
        // Broadcasts the named push action to this package only, with the custom_content extra as
        // a JSON string.
        app.app.sendBroadcast(new Intent("com.baidu.android.pushservice.action." + action).setPackage(app.app.getPackageName())
                .putExtra(key, value).putExtra("custom_content", extra));
    }

    @Test
    public void consentStartsPushAndTheBoundChannelIdReachesTheCloud() throws Exception {
        JSONObject user = login("13900000001");
        app.idle();
        // There is no push client id before the user consents.
        assertNull(ZYITPushUtils.getInstance().getPushClientID());

        app.call("ZYAccountModule.agreeSecretAPP []");
        String channelId = ZYITPushUtils.getInstance().getPushClientID();
        assertNotNull(channelId);
        assertEquals(channelId, MainActivity.getInstance().getPushChannelId());
        // Consent must also create notification channel "2" and, eventually, store the channel id
        // on the user's server record.
        assertNotNull(app.app.getSystemService(NotificationManager.class).getNotificationChannel("2"));
        waitFor(() -> channelId.equals(user.optString("channelId")));
        assertTrue(PushManager.isPushEnabled(app.app));

        // Switching the ROM type and manufacturer and starting push again must update phonePush
        // and channelId on the server, and disable the default push service.
        setStatic(OSUtils.class, "os", OSUtils.ROM_TYPE.XiaoMi_MIUI);
        ShadowBuild.setManufacturer("Xiaomi");
        ZYITPushUtils.getInstance().startPush();
        waitFor(() -> "MIUI".equals(user.optString("phonePush")));
        assertEquals(ZYITPushUtils.getInstance().getPushClientID(), user.optString("channelId"));
        waitFor(() -> !PushManager.isPushEnabled(app.app));
    }

    @Test
    public void callMessageShowsHeadToastWhoseAnswerSendsEvent20AndClosesAfter22s() throws Exception {
        login("13900000002");
        addDevice("K1");
        app.call("ZYAccountModule.agreeSecretAPP []");
        // Without the overlay permission, no head toast window is shown.
        shadowOf(app.app).grantPermissions(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
        android.net.Uri ring = android.net.Uri.parse("android.resource://com.garvira/" + R.raw.ring);
        android.media.RingtoneManager.setActualDefaultRingtoneUri(app.app, android.media.RingtoneManager.TYPE_RINGTONE, ring);
        // Gives the player media info (1000 ms long) for both the set ringtone and the default
        // ringtone URI, so that playing either one succeeds.
        for (android.net.Uri u : new android.net.Uri[]{ring, android.provider.Settings.System.DEFAULT_RINGTONE_URI})
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app.app, u),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));

        // The value's first field is 1. Answering must write the same value with that field set to
        // 0, so "1,a,b,K1" becomes "0,a,b,K1".
        String extra = new JSONObject().put("keyhash", "K1").put("value", "1,a,b,K1").put("time", System.currentTimeMillis()).toString();
        baidu("MESSAGE", "message", "Doorbell call", extra);
        app.idle();
        List<View> views = toastViews();
        assertEquals(1, views.size());
        assertEquals("Doorbell call", ((android.widget.TextView) views.get(0).findViewById(R.id.header_toast_message)).getText().toString());
        views.get(0).findViewById(R.id.icon_call).performClick();
        JSONObject dev = server.table("devices").get("K1");
        waitFor(() -> dev.optJSONObject("attrs").has("calling@zot"));
        assertEquals("0,a,b,K1", dev.getJSONObject("attrs").getJSONObject("calling@zot").getString("value"));
        Intent started = shadowOf(app.app).getNextStartedActivity();
        assertEquals("DevControl", started.getStringExtra("page"));

        // A second call while the toast is open must not add a second toast.
        baidu("MESSAGE", "message", "Doorbell again", extra.replace("\"1,a,b,K1\"", "\"1,c,d,K1\""));
        app.idle();
        assertEquals(1, toastViews().size());
        // 22 s is the toast's lifetime, and the extra 2 s make sure it has closed before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(toastViews().isEmpty());
        // After the timeout, the calling value must not start with 2, and a notification must
        // carry the missed-call text.
        assertFalse(dev.getJSONObject("attrs").getJSONObject("calling@zot").getString("value").startsWith("2"));
        boolean missed = false;
        for (android.app.Notification n : shadowOf(app.app.getSystemService(NotificationManager.class)).getAllNotifications())
            missed |= String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).startsWith("超时未接");
        assertTrue(missed);
    }

    @Test
    public void notificationTapOpensTheDevicePageAsNotificationClickEvent() throws Exception {
        login("13900000003");
        addDevice("K2");
        app.call("ZYAccountModule.agreeSecretAPP []");
        // Drains earlier lines, so that only the event caused by the click is searched.
        app.news();

        baidu("notification.CLICK", "title", "Doorbell", new JSONObject().put("keyhash", "K2").put("value", "1,a,b,K2").toString());
        app.idle();
        Intent started = shadowOf(app.app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is only recorded, so it is handed to the activity directly to produce
        // the event.
        MainActivity.getInstance().onNewIntent(started);
        String event = null;
        // The last matching line wins.
        for (String l : app.news()) if (l.startsWith("event NotificationClickEvent")) event = l;
        assertNotNull(event);
        assertTrue(event, event.contains("\"page\":\"DevControl\"") && event.contains("\"keyhash\":\"K2\""));
    }

    @Test
    public void consentGivenEarlierRetriesPushAfter120s() throws Exception {
        // Saves the consent flag before the activity starts, as if it had been given in an earlier
        // session.
        app.app.getSharedPreferences("SaveAgreen", Context.MODE_PRIVATE).edit().putBoolean("Agreen", true).commit();
        org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        // Push must not have started at 119 s; after 121 s there is a client id, and it matches
        // the activity's channel id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(ZYITPushUtils.getInstance().getPushClientID());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(ZYITPushUtils.getInstance().getPushClientID());
        assertEquals(ZYITPushUtils.getInstance().getPushClientID(), MainActivity.getInstance().getPushChannelId());
    }
}
