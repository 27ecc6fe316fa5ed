/*
 * Robolectric tests that drive the ZYITPushUtils singleton from start to message delivery. Each
 * test resets the static singletons, forces a ROM type and manufacturer, adds a recording
 * listener, starts push and then idles the main looper so that posted callbacks run before the
 * assertions. Listener callbacks are written as text such as "bind:baidu:<token>" into events, in
 * the order they arrive. Parsed messages go into messages and tag callbacks into tagResults, so
 * each test compares ordered lists. The tests cover the Baidu fallback, vendor choice, the bind
 * timeout, the Huawei token, tags, per-vendor message delivery, the broadcast used when no
 * listener is added, and AIDL binding outside the main process.
 */
package com.norterix.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZYITPushUtilsTest {
    private Application app;
    /**
     * Ordered log of listener calls, one text entry per call, so a test can check both the order
     * and the count. The messages list gets an entry only for msg and click, so messages.get(i)
     * lines up with the i-th msg/click event once the bind entry has been cleared.
     */
    private final List<String> events = new ArrayList<>();
    private final List<ZYReceivedPushMessage> messages = new ArrayList<>();

    private final ZYITPushMessageListener listener = new ZYITPushMessageListener() {
        // type.type() is the ROM's short name that the assertions expect, such as "baidu", "MIUI",
        // "EMUI" or "flyme".
        public void onBind(OSUtils.ROM_TYPE type, String token) { events.add("bind:" + type.type() + ":" + token); }

        public void onBindError(OSUtils.ROM_TYPE type, String msg) { events.add("error:" + type.type() + ":" + msg); }

        public void onReceivedMsg(Context c, OSUtils.ROM_TYPE type, ZYReceivedPushMessage m) { events.add("msg:" + m.pushOSType); messages.add(m); }

        public void onReceivedMsgClick(Context c, OSUtils.ROM_TYPE type, ZYReceivedPushMessage m) { events.add("click:" + m.pushOSType); messages.add(m); }
    };

    private final List<String> tagResults = new ArrayList<>();
    /**
     * Records only the ok flag, or the listed tags, and drops the message text, so the assertions
     * compare sequences such as "add:true", "list:[MessageCenter]".
     */
    private final OnCallbackAboutTopicTag tagCallback = new OnCallbackAboutTopicTag() {
        public void onResultAddTag(boolean ok, String msg) { tagResults.add("add:" + ok); }

        public void onResultDeleteTag(boolean ok, String msg) { tagResults.add("delete:" + ok); }

        public void onResultListTag(List<String> tags) { tagResults.add("list:" + tags); }
    };

    /**
     * Clears the ZYITPushUtils and HmsInstanceId singletons and the static listener, so a test
     * never sees an instance built with another test's ROM or listeners. It leaves events and
     * messages alone, which is why a test that calls it again in the middle also clears events.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(ZYITPushUtils.class, "instance", null);
        setStatic(com.huawei.hms.aaid.HmsInstanceId.class, "instance", null);
        InternalZYITPushMessageListener.listener = null;
    }

    /**
     * Writes a static field by reflection, private ones included; the receiver is null because the
     * field is static. A wrong name throws NoSuchFieldException and fails the test.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The ROM and manufacturer are set before getInstance and startPush so that the new instance
     * sees them. The idle at the end delivers callbacks posted to the main looper before the
     * caller asserts.
     */
    private ZYITPushUtils start(OSUtils.ROM_TYPE rom, String manufacturer) throws Exception {
        setStatic(OSUtils.class, "os", rom);
        ShadowBuild.setManufacturer(manufacturer);
        ZYITPushUtils utils = ZYITPushUtils.getInstance(app);
        utils.addListener(listener);
        utils.startPush();
        idle();
        return utils;
    }

    /**
     * Runs only the main-looper tasks that are already due and does not move the clock forward,
     * unlike the idleFor call in the timeout test.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts that exactly one event arrived and that it is a bind, then returns the text after
     * its last colon: "bind:baidu:42" gives "42". A token that contained a colon would be cut
     * short.
     */
    private String onlyBind() {
        assertEquals(events.toString(), 1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("bind:"));
        return events.get(0).substring(events.get(0).lastIndexOf(':') + 1);
    }

    @Test
    public void otherRomFallsBackToBaiduAndBindRegistersBothChannels() throws Exception {
        ZYITPushUtils utils = start(OSUtils.ROM_TYPE.OTHER, "robolectric");
        assertTrue(events.get(0).startsWith("bind:baidu:"));
        assertEquals(onlyBind(), utils.getPushClientID());
        assertEquals("baidu", utils.getRequestOSType());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("1"));
        NotificationChannel call = nm.getNotificationChannel("2");
        // The call channel's sound URI ends in "/" plus the numeric resource id of the ring sound,
        // so it addresses the raw resource by id rather than by name.
        assertTrue(call.getSound().toString().endsWith("/" + com.garvira.R.raw.ring));
    }

    @Test
    public void romChoiceStartsTheVendorPushOrFallsBackWhenItCannotRun() throws Exception {
        start(OSUtils.ROM_TYPE.XiaoMi_MIUI, "Xiaomi");
        assertTrue(onlyBind().length() > 3);
        assertTrue(events.get(0).startsWith("bind:MIUI:"));
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());

        setUp();
        events.clear();
        start(OSUtils.ROM_TYPE.XiaoMi_MIUI, "robolectric");
        assertTrue(events.get(0).startsWith("bind:baidu:"));
    }

    @Test
    public void vendorBindThatNeverComesTimesOut() throws Exception {
        setStatic(OSUtils.class, "os", OSUtils.ROM_TYPE.MeiZu_FLYME);
        // The instance is created first and the Meizu id and key are blanked afterwards, so
        // startPush runs with empty credentials whatever creation stored.
        ZYITPushUtils.getInstance(app);
        AllPushSDKValues.getInstance().meizuAppId = "";
        AllPushSDKValues.getInstance().meizuAppKey = "";
        ShadowBuild.setBrand("Meizu");
        ZYITPushUtils.getInstance().addListener(listener);
        ZYITPushUtils.getInstance().startPush();
        idle();
        // idle() does not advance the clock, so no bind and no error has arrived yet.
        assertTrue(events.isEmpty());
        // Moving the looper clock 12000 ms forward fires the timeout, which gives exactly one
        // error event, "error:flyme:timeout 12000ms".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12000));
        assertEquals(Arrays.asList("error:flyme:timeout 12000ms"), events);
    }

    @Test
    public void huaweiTokenFromTheRetryIsBound() throws Exception {
        start(OSUtils.ROM_TYPE.HuaWei_EMUI, "HUAWEI");
        // The Huawei token arrives in real time rather than through the looper alone, so the loop
        // sleeps and idles until an event appears, waiting at most 3000 × 20 ms = 60 s.
        for (int i = 0; i < 3000 && events.isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(onlyBind().startsWith("HW"));
        assertTrue(events.get(0).startsWith("bind:EMUI:"));
    }

    @Test
    public void tagsAndAliasesPerVendor() throws Exception {
        ZYITPushUtils utils = start(OSUtils.ROM_TYPE.OTHER, "robolectric");
        utils.addTopicTag("MessageCenter", tagCallback);
        utils.getAllTopicTag(tagCallback);
        idle();
        // One addTopicTag call is expected to produce two add results ahead of the listing.
        assertEquals(Arrays.asList("add:true", "add:true", "list:[MessageCenter]"), tagResults);
        assertTrue(new com.norterix.pushsdk.baidu.PushBaiduUtil(app).setAlias(Arrays.asList("user1"), tagCallback));

        com.norterix.pushsdk.meizu.PushMeizuUtil meizu = new com.norterix.pushsdk.meizu.PushMeizuUtil(app);
        // The brand is set to Meizu before startPush, and tagResults is cleared afterwards so that
        // only the Meizu results are compared.
        ShadowBuild.setBrand("Meizu");
        meizu.startPush();
        idle();
        tagResults.clear();
        meizu.addTag("Doorbell", tagCallback);
        idle();
        meizu.deleteTag("Doorbell", tagCallback);
        idle();
        // The empty tag name is expected to give delete:false. The rejected delete and the listing
        // are both flushed by the one idle that follows.
        meizu.deleteTag("", tagCallback);
        meizu.getAllTag(tagCallback);
        idle();
        meizu.setTags(Arrays.asList("Doorbell", "Lock"), tagCallback);
        idle();
        // After Doorbell is added and deleted the listing is empty, and setTags with two names
        // gives a single add:true.
        assertEquals(Arrays.asList("add:true", "delete:true", "delete:false", "list:[]", "add:true"), tagResults);
    }

    @Test
    public void messagesAndClicksReachListenersOnceElseTheBroadcast() throws Exception {
        ZYITPushUtils utils = start(OSUtils.ROM_TYPE.OTHER, "robolectric");
        events.clear();
        // Custom content JSON; for the click it comes back unchanged as extraDataJson.
        String extra = "{\"keyhash\":\"K1\",\"value\":\"1,a,b,K1\"}";
        app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
                .putExtra("message", "ding dong").putExtra("custom_content", extra));
        app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.notification.CLICK").setPackage(app.getPackageName())
                .putExtra("title", "Door").putExtra("description", "call").putExtra("custom_content", extra));
        idle();
        assertEquals(Arrays.asList("msg:baidu", "click:baidu"), events);
        // A pass-through message arrives with flag 1.
        assertEquals(1, messages.get(0).flag);
        assertEquals("ding dong", messages.get(0).message);
        assertEquals(extra, messages.get(1).extraDataJson);
        assertTrue(pushBroadcasts().isEmpty());

        utils.removeListener(listener);
        app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
                .putExtra("message", "ding dong").putExtra("custom_content", extra));
        idle();
        List<Intent> sent = pushBroadcasts();
        assertEquals(1, sent.size());
        assertEquals("baidu", sent.get(0).getStringExtra("os"));
        assertEquals("ding dong", sent.get(0).getStringExtra("message"));
    }

    /**
     * Feeds one message through each vendor's entry point: Huawei, FCM and OPPO through their
     * services, and vivo, Xiaomi and Meizu through broadcasts. The expected events follow the same
     * order, each tagged with that vendor's type name.
     */
    @Test
    public void eachVendorDeliversItsMessagesToTheListener() throws Exception {
        start(OSUtils.ROM_TYPE.OTHER, "robolectric");
        events.clear();
        android.os.Bundle hw = new android.os.Bundle();
        hw.putString("data", "{\"keyhash\":\"K\"}");
        org.robolectric.Robolectric.buildService(com.norterix.pushsdk.huawei.ZYITHuawWeiPushService.class,
                new Intent("com.huawei.push.action.MESSAGING_EVENT").putExtras(hw)).create().startCommand(0, 1);
        org.robolectric.Robolectric.buildService(com.norterix.pushsdk.googlefcm.ZYITGoogleFCMPushServicer.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.n.title", "T").putExtra("gcm.n.body", "B")).create().startCommand(0, 1);
        org.robolectric.Robolectric.buildService(com.norterix.pushsdk.oppo.ZYITOppoAppPushMessageService.class,
                new Intent("com.heytap.msp.push.RECEIVE_MCS_MESSAGE").putExtra("title", "T").putExtra("content", "C")).create().startCommand(0, 1);
        android.os.Bundle params = new android.os.Bundle();
        params.putString("keyhash", "K");
        app.sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE").setPackage(app.getPackageName())
                .putExtra("command", "message").putExtra("message", "V").putExtra("params", params));
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("type", "clicked").putExtra("title", "T").putExtra("content", "X").putExtra("extra", params));
        app.sendBroadcast(new Intent("com.meizu.flyme.push.intent.MESSAGE").setPackage(app.getPackageName())
                .putExtra("method", "notification_arrived").putExtra("title", "T").putExtra("content", "M"));
        idle();
        assertEquals(Arrays.asList("msg:EMUI", "msg:google", "msg:ColorOS", "msg:FuntouchOS", "click:MIUI", "msg:flyme"), events);
        assertEquals(1, messages.get(0).flag);
        assertEquals("{\"keyhash\":\"K\"}", messages.get(0).extraDataJson);
        assertEquals("B", messages.get(1).message);
        // The vivo "params" Bundle, and at index 4 the Xiaomi "extra" Bundle, are turned into the
        // same JSON text as the Huawei "data" string.
        assertEquals("{\"keyhash\":\"K\"}", messages.get(3).extraDataJson);
        assertEquals("{\"keyhash\":\"K\"}", messages.get(4).extraDataJson);
    }

    @Test
    public void aDataOnlyFcmMessageReachesTheListenerAsACustomMessage() throws Exception {
        start(OSUtils.ROM_TYPE.OTHER, "robolectric");
        events.clear();
        org.robolectric.Robolectric.buildService(com.norterix.pushsdk.googlefcm.ZYITGoogleFCMPushServicer.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("keyhash", "K")).create().startCommand(0, 1);
        idle();
        assertEquals(Arrays.asList("msg:google"), events);
        assertEquals(1, messages.get(0).flag);
        assertEquals("{\"keyhash\":\"K\"}", messages.get(0).extraDataJson);
    }

    @Test
    public void outsideTheMainProcessTheAidlServiceIsBoundAndGivenTheCallback() throws Exception {
        android.app.ActivityManager.RunningAppProcessInfo p = new android.app.ActivityManager.RunningAppProcessInfo("com.garvira:push", android.os.Process.myPid(), null);
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(Arrays.asList(p));
        com.norterix.pushsdk.aidl.ICallback[] given = new com.norterix.pushsdk.aidl.ICallback[1];
        com.norterix.pushsdk.aidl.IAidlService.Stub service = new com.norterix.pushsdk.aidl.IAidlService.Stub() {
            public String getMsg() { return "ok"; }

            public void setCallback(com.norterix.pushsdk.aidl.ICallback callback) { given[0] = callback; }
        };
        Intent bind = new Intent("com.norterix.pushsdk.aidl.AidlService").setPackage("com.norterix.pushsdk.aidl");
        // bindService with an intent equal to bind receives this component and the stub service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new android.content.ComponentName("com.norterix.pushsdk.aidl", "AidlService"), service);
        start(OSUtils.ROM_TYPE.OTHER, "robolectric");
        assertEquals("com.norterix.pushsdk.aidl", shadowOf(app).getNextStartedService().getPackage());
        assertNotNull(given[0]);
        // Calling the callback the SDK handed over must not throw; the test asserts nothing beyond
        // that.
        given[0].back("pushSDK", "hello");
    }

    /**
     * Keeps only SDK broadcasts that carry no "onBind" extra, so bind notices are not counted as
     * delivered messages.
     */
    private List<Intent> pushBroadcasts() {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("ZYITPushSDK.sendBroadcast".equals(i.getAction()) && !i.hasExtra("onBind")) out.add(i);
        return out;
    }
}
