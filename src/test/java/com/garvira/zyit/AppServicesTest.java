package com.garvira.zyit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import com.garvira.MainActivity;
import com.garvira.R;
import com.garvira.start.AppHarness;
import com.garvira.zyit.view.MyAlertDialog;
import com.garvira.zyit.view.MyAlertProgressDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** App services of MainActivity and ZYAccountModule: fingerprint sign-in, notifications, dialing, requestCall, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * Started lazily by the update test on first need and then reused.
     */
    private static com.garvira.standin.FotaServer fota;
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.boot();
    }

    @Test
    public void fingerprintRegisterLoginAndUnregister() throws Exception {
        // isSupportedFingerPrint is expected true only once all three are set: hardware detected,
        // one enrolled fingerprint and a secure keyguard.
        org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(app.app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        assertEquals(Arrays.asList("resolve ZYAccountModule.isSupportedFingerPrint true"), app.call("ZYAccountModule.isSupportedFingerPrint []"));
        assertEquals(Arrays.asList("resolve ZYAccountModule.hadBindFingerPrint false"), app.call("ZYAccountModule.hadBindFingerPrint []"));

        // The payload is userId, account and password separated by newlines ("u1", "ann", "pw1");
        // nothing is answered until the biometric prompt succeeds, and then the resolve appears in
        // app.news().
        assertTrue(app.call("ZYAccountModule.registFingerAccount [\"u1\\nann\\npw1\"]").isEmpty());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        String regist = app.news().get(0);
        assertTrue(regist, regist.startsWith("resolve ZYAccountModule.registFingerAccount") && regist.contains("\"func\":\"regist\"") && regist.contains("\"isSuccess\":true"));
        assertEquals(Arrays.asList("resolve ZYAccountModule.hadBindFingerPrint true"), app.call("ZYAccountModule.hadBindFingerPrint []"));

        app.call("ZYAccountModule.loginFingerAccount []");
        // A failed prompt rejects with "onFailed"; a second login that succeeds returns the three
        // stored fields.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertTrue(app.news().get(0).startsWith("reject ZYAccountModule.loginFingerAccount {\"code\":\"onFailed\""));
        app.call("ZYAccountModule.loginFingerAccount []");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        String login = app.news().get(0);
        assertTrue(login, login.startsWith("resolve ZYAccountModule.loginFingerAccount") && login.contains("\"userId\":\"u1\"")
                && login.contains("\"account\":\"ann\"") && login.contains("\"password\":\"pw1\""));

        assertEquals(Arrays.asList("resolve ZYAccountModule.unregistFingerAccount true"), app.call("ZYAccountModule.unregistFingerAccount []"));
        // Once unregistered, login rejects at once with "202", in the lines the call itself
        // returns, without opening a prompt.
        assertTrue(app.call("ZYAccountModule.loginFingerAccount []").get(0).startsWith("reject ZYAccountModule.loginFingerAccount {\"code\":\"202\""));
    }

    @Test
    public void notificationsAndDialing() throws Exception {
        NotificationManager nm = app.app.getSystemService(NotificationManager.class);
        // The ring name "wenming" is resolved to the raw resource, so the channel's sound URI ends
        // with R.raw.wenming's id.
        app.call("ZYAccountModule.registNotificationChannel [{\"channelId\":\"door\",\"channelName\":\"Door\",\"ring\":\"wenming\"}]");
        assertTrue(nm.getNotificationChannel("door").getSound().toString().endsWith("/" + R.raw.wenming));
        assertEquals(Arrays.asList("resolve ZYAccountModule.isNotificationEnabled true"), app.call("ZYAccountModule.isNotificationEnabled []"));

        // Each settings call starts one activity; taking the next started activity after each call
        // checks them in order.
        app.call("ZYAccountModule.toPermissionSetting []");
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app.app).getNextStartedActivity().getAction());
        app.call("ZYAccountModule.openPush []");
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app.app).getNextStartedActivity().getAction());
        app.call("ZYAccountModule.toSystemConfig []");
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(app.app).getNextStartedActivity().getAction());

        // The dialer is opened with ACTION_DIAL and a tel: URI, which shows the number without
        // placing a call.
        app.call("ZYAccountModule.toCallPhonenumber [\"10086\"]");
        Intent dial = shadowOf(app.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        com.garvira.MainApplication.getInstance().sendNotificationLocationMonitor("区域1", "靠近 home");
        com.garvira.MainApplication.getInstance().sendNotificationAboutDev("提示", "请开启APP的后台启动权限");
        List<android.app.Notification> posted = new java.util.ArrayList<>(shadowOf(nm).getAllNotifications());
        assertEquals(2, posted.size());
        // Booleans sort false before true, so the notification whose channel equals
        // "LocationMonitor" (key false) comes first and the device notification second.
        posted.sort(java.util.Comparator.comparing(n -> !"LocationMonitor".equals(n.getChannelId()))); // the manager lists them in no set order
        assertEquals("LocationMonitor", posted.get(0).getChannelId());
        assertTrue(posted.get(0).extras.getString(android.app.Notification.EXTRA_TITLE).startsWith("区域1"));
        assertEquals(com.garvira.zyit.services.ControlDevService.CHANNEL_ONE_ID, posted.get(1).getChannelId());
    }

    @Test
    public void requestCallReachesALoopbackServer() throws Exception {
        // Binding to loopback port 0 picks a free port; the /echo handler answers with the
        // request's method and raw query as JSON.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/echo", ex -> {
            byte[] body = ("{\"method\":\"" + ex.getRequestMethod() + "\",\"query\":\"" + ex.getRequestURI().getQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/echo";
            // The lowercase "get" must arrive as "GET", and {"a":"1"} as the query "a=1&",
            // trailing ampersand included; the body comes back to JS as a JSON string, hence the
            // escaped quotes.
            List<String> out = app.call("ZYAccountModule.requestCall [\"" + url + "\",\"get\",{\"a\":\"1\"}]");
            assertEquals(Arrays.asList("resolve ZYAccountModule.requestCall \"{\\\"method\\\":\\\"GET\\\",\\\"query\\\":\\\"a=1&\\\"}\""), out);
        } finally {
            // Stopped in finally, so the port is released even when the assertion fails.
            http.stop(0);
        }
    }

    @Test
    public void dialogsShowTitleIconAndInstallStep() {
        Activity activity = MainActivity.getInstance();
        boolean[] ok = {false};
        // setAllText shows the dialog at once, so it becomes the latest dialog; the OK button runs
        // the callback, which sets the flag and returns null.
        MyAlertDialog alert = new MyAlertDialog(activity);
        alert.setAllText("权限", "请打开蓝牙", () -> { ok[0] = true; return null; }, null);
        assertEquals(alert, ShadowDialog.getLatestDialog());
        assertEquals("权限", ((TextView) alert.findViewById(R.id.tv_mydialog_title)).getText().toString());
        alert.findViewById(R.id.btn_mydialog_ok).performClick();
        assertTrue(ok[0]);

        MyAlertProgressDialog progress = new MyAlertProgressDialog(activity);
        // An icon id of 0 hides the icon entirely (GONE).
        progress.setDialogIconTextId(0);
        assertEquals(View.GONE, progress.findViewById(R.id.iv_mydialog_icon).getVisibility());
        progress.setAllText("正在下载", null, null);
        // After this progress update, the dialog is expected to switch to its install step: the
        // cancel button takes the "安装" label and the text reports a finished download.
        progress.updateProgressBytesLen(100, 2048);
        assertEquals("安装", ((TextView) progress.findViewById(R.id.btn_mydialog_cancle)).getText().toString());
        assertTrue(((TextView) progress.findViewById(R.id.tv_mydialog_text)).getText().toString().contains("已成功下载"));
    }

    @Test
    public void leavingTheLeadPageFindsANewerApkAndOffersToInstallIt() throws Exception {
        // FileProvider's static path cache is cleared before and after, so roots cached by earlier
        // tests don't point at directories already removed.
        if (fota == null) fota = new com.garvira.standin.FotaServer().start();
        clearFileProviderPaths();
        com.alnolor.sdk.ZYFotaAPI api = com.alnolor.sdk.ZYFotaAPI.getInstance(app.app);
        api.setFotaDomain("127.0.0.1");
        api.setFotaPort(fota.port());
        fota.addApp("YOUR_FOTA_APP_ID", "apk", new org.json.JSONObject().put("version", "9.9.9").put("pack_name", "com.garvira")
                .put("update_title", "New").put("update_content", "fixes"), AppHarness.apk());
        // Write-storage permission is granted so the download can be saved.
        shadowOf(app.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Moving from "Lead" to "Home" is what starts the update check.
        app.call("ZYAccountModule.updateRouteName [\"Lead\"]");
        app.call("ZYAccountModule.updateRouteName [\"Home\"]");
        TextView install = null;
        // Polls for about a minute until the latest dialog is the progress dialog showing its
        // install label.
        for (int i = 0; i < 6000; i++) {
            app.idle();
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof MyAlertProgressDialog && "安装".contentEquals(((TextView) d.findViewById(R.id.btn_mydialog_cancle)).getText())) {
                install = d.findViewById(R.id.btn_mydialog_cancle);
                break;
            }
            Thread.sleep(10);
        }
        assertTrue("no install step", install != null);
        assertTrue(com.garvira.UpdateAPKUtil.getInstance().hadNewestVersionApp());
        // Clicking install must start a view intent typed as an Android package archive.
        install.performClick();
        Intent view = shadowOf(app.app).getNextStartedActivity();
        clearFileProviderPaths();
        assertEquals("application/vnd.android.package-archive", view.getType());
    }

    @Test
    public void recorderPlaybackShowsItsDurationOnTheSeekBar() throws Exception {
        // A capture time of 120 seconds must set the seek bar duration to 120000 ms and the end
        // label to "02:00".
        app.call("WattModule.startPlayRecordNewWithCaptureStr [\"K9\",\"{\\\"av\\\":\\\"2/rec/a.mp4\\\",\\\"time\\\":120}\"]");
        assertEquals(120000, MainActivity.getInstance().getPlayRecordSeekBarViewUtil().getDurationMs());
        assertEquals("02:00", ((TextView) MainActivity.getInstance().findViewById(R.id.tv_end_time)).getText().toString());
    }

    /** FileProvider keeps each test's (deleted) cache directories statically; a later test needs its own. */
    private static void clearFileProviderPaths() throws Exception {
        // sCache is FileProvider's private static map of path roots, reached by reflection and
        // emptied.
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }
}
