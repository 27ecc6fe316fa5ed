package com.garvira.zyit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.utils.crypto.SessionCipher;
import com.garvira.MainActivity;
import com.garvira.MainApplication;
import com.garvira.start.AppHarness;
import com.garvira.standin.CloudServer;
import com.garvira.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Account jobs as JS plays them on ZYAccountModule, against the HTTP cloud stand-in and the WeChat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountModuleTest {
    /**
     * Created on the first setUp and kept in a static field, so later tests reuse the same server
     * and its users and devices tables; the tests register distinct phone numbers, so they don't
     * collide.
     */
    private static CloudServer server;
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick any free port; server.port() then reports it to the module
        // and to requestCall URLs.
        if (server == null) server = new CloudServer(1).start(0);
        SessionCipher.serverPublicKey = server.publicKey();
        app = AppHarness.boot();
        app.call("ZYAccountModule.setZotDomain [\"127.0.0.1\"]");
        app.call("ZYAccountModule.setZotPort [" + server.port() + "]");
    }

    @After
    public void tearDown() throws Exception {
        // Removes the account the test left logged in, using the shared password "pw"; the answer
        // is ignored, because the WeChat test's early steps run with nobody logged in.
        call("ZYAccountModule.deleteUser [\"pw\"]");
        // These WXAPIFactory switches are static, so without this reset one test's settings would
        // carry into the next.
        WXAPIFactory.installed = false;
        WXAPIFactory.authCode = null;
        WXAPIFactory.paid = false;
    }

    /** What the call answered JS: its resolve, reject or error line. */
    String call(String line) throws Exception {
        // The target is the text before the first space, e.g. "ZYAccountModule.getAppId"; its dots
        // are escaped so the regex matches them literally, and only an answer naming that same
        // target is returned, else "".
        String target = line.split(" ")[0];
        for (String l : app.call(line)) if (l.matches("(resolve|reject|error|return) " + target.replace(".", "\\.") + " .*")) return l;
        return "";
    }

    /** Registers through the module (the push channel JS gives reaches the cloud) and stays logged in. */
    String register(String account) throws Exception {
        assertEquals("resolve ZYAccountModule.getRegistVerify 200", call("ZYAccountModule.getRegistVerify [\"" + account + "\",\"pw\"]"));
        String r = call("ZYAccountModule.regist [\"" + account + "\",\"pw\",\"" + server.verifyCodes.get(account) + "\",\"android_0\",\"js-channel\",\"zh\"]");
        assertTrue(r, r.startsWith("resolve"));
        assertEquals("js-channel", server.users.get(account).getString("channelId"));
        return server.users.get(account).getString("userId");
    }

    @Test
    public void loginVariantsAndAppCredentials() throws Exception {
        register("13900000001");
        // A wrong password is expected to reject with code "254" in the JSON error.
        assertTrue(call("ZYAccountModule.loginWithLanguage [\"13900000001\",\"bad\",\"android_0\",\"c2345678\",\"en\"]")
                .startsWith("reject ZYAccountModule.loginWithLanguage {\"code\":\"254\""));
        // Logging in with phone push "android_1" must replace the "android_0" stored at
        // registration, as the next assertion checks.
        String r = call("ZYAccountModule.loginWithTenantId [1,\"13900000001\",\"pw\",\"android_1\",\"c2345678\",\"en\"]");
        assertTrue(r, r.contains("\"token\""));
        assertEquals("android_1", server.users.get("13900000001").getString("phonePush"));
        assertTrue(call("ZYAccountModule.goRefreshToken []").startsWith("resolve"));
        call("ZYAccountModule.setAppIdAndSecret [\"app-1\",\"abcdefghijklmnopqrstuvwxyz0123\"]");
        assertEquals("resolve ZYAccountModule.getAppId \"app-1\"", call("ZYAccountModule.getAppId []"));
        assertEquals("resolve ZYAccountModule.getAppSecret \"abcdefghijklmnopqrstuvwxyz0123\"", call("ZYAccountModule.getAppSecret []"));
        r = call("ZYAccountModule.requestCall [\"http://127.0.0.1:" + server.port() + "/newton/getSMSChargeInfos\",\"POST\",{\"a\":\"1\"}]");
        assertTrue(r, r.startsWith("resolve") && r.contains("bars"));
    }

    @Test
    public void sharedAuthorityReachesTheCloudAsJson() throws Exception {
        register("13900000003");
        String owner = register("13900000002");
        server.table("devices").put("khm", new JSONObject().put("keyhash", "khm").put("devTypeId", 1).put("attrs", new JSONObject())
                .put("users", new JSONObject().put(owner, new JSONObject().put("level", 1))));
        // The authority object (type "2", a time range, week "135") must reach the cloud as JSON
        // text: initAuthorityJSON parses it back to validType 2 and to the AuthorityEntity2
        // subtype, whose week mode is "135"; a different subtype would fail the cast.
        String r = call("ZYAccountModule.authorizeUser [\"khm\",\"13900000003\",{\"type\":\"2\",\"time\":\"3600-7200\",\"week\":\"135\"},\"kid\"]");
        assertTrue(r, r.startsWith("resolve"));
        String stored = server.table("devices").get("khm").getJSONObject("users").getJSONObject(server.users.get("13900000003").getString("userId")).getString("authority");
        AuthorityEntity auth = AuthorityEntity.initAuthorityJSON(stored);
        assertEquals(2, auth.getValidType());
        assertEquals("135", ((com.alnolor.sdk.entity.AuthorityEntity2) auth).getWeekMode());
        // "kid" is the name passed last to authorizeUser; it must show up in the user list.
        r = call("ZYAccountModule.getUserList [\"khm\"]");
        assertTrue(r, r.contains("kid"));
    }

    @Test
    public void wechatSignInAndPayGoThroughWXEntryActivity() throws Exception {
        // With the installed flag still false, WeChat is reported unsupported and openWechat
        // rejects with code "201".
        assertEquals("resolve ZYAccountModule.isSupportedWechat false", call("ZYAccountModule.isSupportedWechat []"));
        assertTrue(call("ZYAccountModule.openWechat []").startsWith("reject ZYAccountModule.openWechat {\"code\":\"201\""));
        WXAPIFactory.installed = true;
        assertEquals("resolve ZYAccountModule.isInstallWechatAPP true", call("ZYAccountModule.isInstallWechatAPP []"));
        WXAPIFactory.authCode = "wx-code-1";
        // app.call is used here rather than call(), since the answer only reaches JS after
        // WXEntryActivity runs.
        app.call("ZYAccountModule.toWechatOauthLogin [\"state\"]");
        String r = answerFromWechat();
        assertTrue(r, r.startsWith("resolve ZYAccountModule.toWechatOauthLogin") && r.contains("wechatOauthOpenId"));

        String owner = register("13900000004");
        server.table("devices").put("khp", new JSONObject().put("keyhash", "khp").put("devTypeId", 1).put("attrs", new JSONObject())
                .put("users", new JSONObject().put(owner, new JSONObject().put("level", 1))));
        // With paid still false, the device charge rejects with "201"; after paid is set, the SMS
        // charge resolves with 200.
        app.call("ZYAccountModule.buyDevCharge [\"khp\",\"1\"]");
        assertTrue(answerFromWechat().startsWith("reject ZYAccountModule.buyDevCharge {\"code\":\"201\""));
        WXAPIFactory.paid = true;
        app.call("ZYAccountModule.buySMSCharge [\"13900000004\",\"1\"]");
        assertEquals("resolve ZYAccountModule.buySMSCharge 200", answerFromWechat());
    }

    /** WeChat answers by starting WXEntryActivity; run it and return what then reached JS. */
    String answerFromWechat() throws Exception {
        // Idles the app and polls the started-activity queue up to 6000 times at 10 ms (about a
        // minute), dropping any intent that isn't for WXEntryActivity.
        Intent intent = null;
        for (int i = 0; i < 6000 && intent == null; i++) {
            app.idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && !intent.getComponent().getClassName().endsWith("WXEntryActivity")) intent = null;
            Thread.sleep(10);
        }
        // Creating the activity with WeChat's intent delivers the answer; the loop below then
        // waits for the first resolve or reject line, returning "" on timeout.
        Robolectric.buildActivity(WXEntryActivity.class, intent).create();
        for (int i = 0; i < 6000; i++) {
            for (String l : app.news()) if (l.startsWith("resolve") || l.startsWith("reject")) return l;
            Thread.sleep(10);
        }
        return "";
    }

    @Test
    public void modifyOSPushReportsThePushChannel() throws Exception {
        register("13900000005");
        // The push token and OS are set on MainActivity, and modification is enabled, before
        // modifyOSPush runs; the upload is asynchronous, so the loop polls the stored user.
        MainActivity.getInstance().setPushChannelIdAndOS("bd-token-5", "baidu");
        MainActivity.getInstance().setIsSupportModifyOSPush(true);
        MainApplication.getInstance().modifyOSPush("test", true);
        JSONObject user = server.users.get("13900000005");
        for (int i = 0; i < 6000 && !"bd-token-5".equals(user.optString("channelId")); i++) {
            app.idle();
            Thread.sleep(10);
        }
        assertEquals("bd-token-5", user.getString("channelId"));
        assertEquals("baidu", user.getString("phonePush"));
    }
}
