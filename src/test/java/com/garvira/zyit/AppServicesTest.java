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
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.boot();
    }

    private List<String> prompt(String call) throws Exception {
        System.setProperty("wait", "100");
        try {
            return app.call(call);
        } finally {
            System.clearProperty("wait");
        }
    }

    @Test
    public void fingerprintRegisterLoginAndUnregister() throws Exception {
        org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(app.app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        assertEquals(Arrays.asList("resolve ZYAccountModule.isSupportedFingerPrint true"), app.call("ZYAccountModule.isSupportedFingerPrint []"));
        assertEquals(Arrays.asList("resolve ZYAccountModule.hadBindFingerPrint false"), app.call("ZYAccountModule.hadBindFingerPrint []"));

        assertTrue(prompt("ZYAccountModule.registFingerAccount [\"u1\\nann\\npw1\"]").isEmpty());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        String regist = app.news().get(0);
        assertTrue(regist, regist.startsWith("resolve ZYAccountModule.registFingerAccount") && regist.contains("\"func\":\"regist\"") && regist.contains("\"isSuccess\":true"));
        assertEquals(Arrays.asList("resolve ZYAccountModule.hadBindFingerPrint true"), app.call("ZYAccountModule.hadBindFingerPrint []"));

        prompt("ZYAccountModule.loginFingerAccount []");
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertTrue(app.news().get(0).startsWith("reject ZYAccountModule.loginFingerAccount {\"code\":\"onFailed\""));
        prompt("ZYAccountModule.loginFingerAccount []");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        String login = app.news().get(0);
        assertTrue(login, login.startsWith("resolve ZYAccountModule.loginFingerAccount") && login.contains("\"userId\":\"u1\"")
                && login.contains("\"account\":\"ann\"") && login.contains("\"password\":\"pw1\""));

        assertEquals(Arrays.asList("resolve ZYAccountModule.unregistFingerAccount true"), app.call("ZYAccountModule.unregistFingerAccount []"));
        assertTrue(app.call("ZYAccountModule.loginFingerAccount []").get(0).startsWith("reject ZYAccountModule.loginFingerAccount {\"code\":\"202\""));
    }

    @Test
    public void notificationsAndDialing() throws Exception {
        NotificationManager nm = app.app.getSystemService(NotificationManager.class);
        app.call("ZYAccountModule.registNotificationChannel [{\"channelId\":\"door\",\"channelName\":\"Door\",\"ring\":\"wenming\"}]");
        assertTrue(nm.getNotificationChannel("door").getSound().toString().endsWith("/" + R.raw.wenming));
        assertEquals(Arrays.asList("resolve ZYAccountModule.isNotificationEnabled true"), app.call("ZYAccountModule.isNotificationEnabled []"));

        app.call("ZYAccountModule.toCallPhonenumber [\"10086\"]");
        Intent dial = shadowOf(app.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        com.garvira.MainApplication.getInstance().sendNotificationLocationMonitor("区域1", "靠近 home");
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TITLE).startsWith("区域1"));
    }

    @Test
    public void requestCallReachesALoopbackServer() throws Exception {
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
            List<String> out = app.call("ZYAccountModule.requestCall [\"" + url + "\",\"get\",{\"a\":\"1\"}]");
            assertEquals(Arrays.asList("resolve ZYAccountModule.requestCall \"{\\\"method\\\":\\\"GET\\\",\\\"query\\\":\\\"a=1&\\\"}\""), out);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void dialogsShowTitleIconAndInstallStep() {
        Activity activity = MainActivity.getInstance();
        boolean[] ok = {false};
        MyAlertDialog alert = new MyAlertDialog(activity);
        alert.setAllText("权限", "请打开蓝牙", () -> { ok[0] = true; return null; }, null);
        assertEquals(alert, ShadowDialog.getLatestDialog());
        assertEquals("权限", ((TextView) alert.findViewById(R.id.tv_mydialog_title)).getText().toString());
        alert.findViewById(R.id.btn_mydialog_ok).performClick();
        assertTrue(ok[0]);

        MyAlertProgressDialog progress = new MyAlertProgressDialog(activity);
        progress.setDialogIconTextId(0);
        assertEquals(View.GONE, progress.findViewById(R.id.iv_mydialog_icon).getVisibility());
        progress.setAllText("正在下载", null, null);
        progress.updateProgressBytesLen(100, 2048);
        assertEquals("安装", ((TextView) progress.findViewById(R.id.btn_mydialog_cancle)).getText().toString());
        assertTrue(((TextView) progress.findViewById(R.id.tv_mydialog_text)).getText().toString().contains("已成功下载"));
    }

    @Test
    public void locationAlertPostsTheAreaNotification() throws Exception {
        shadowOf(app.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        com.garvira.zyit.utils.location.LocationMonitorUtil util = com.garvira.zyit.utils.location.LocationMonitorUtil.getInstance(app.app);
        util.addProximityAlert("K1", "Lock", 30.1, 120.2, "Home");
        util.addProximityAlert("K2", "Gate", 30.3, 120.4, "Yard");
        Intent alert = new Intent(com.garvira.zyit.receiver.LocationMonitorBroadcastReceiver.Action)
                .setClassName("com.garvira", "com.garvira.zyit.receiver.LocationMonitorBroadcastReceiver");
        android.app.PendingIntent first = android.app.PendingIntent.getBroadcast(app.app, 0, alert,
                android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_MUTABLE);
        first.send(app.app, 0, new Intent().putExtra(android.location.LocationManager.KEY_PROXIMITY_ENTERING, true));
        app.idle();
        android.app.Notification n = shadowOf(app.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(n.extras.getString(android.app.Notification.EXTRA_TITLE).startsWith("区域0"));
        assertEquals("靠近Home Lock", n.extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void lastDevicesNotificationTapBecomesNotificationClickEvent() throws Exception {
        app.call("ZYAccountModule.updateLastDevs [[{\"keyhash\":\"K7\",\"level\":1,\"devTypeId\":2,\"devName\":\"Door\"}]]");
        android.app.Notification n = shadowOf(app.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Door", n.actions[0].title.toString());
        Intent tap = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        MainActivity.getInstance().onNewIntent(tap);
        String event = null;
        for (String l : app.news()) if (l.startsWith("event NotificationClickEvent")) event = l;
        assertTrue(event, event != null && event.contains("\"page\":\"DevControl\"") && event.contains("\"keyhash\":\"K7\""));
    }
}
