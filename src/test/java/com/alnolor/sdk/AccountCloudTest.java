/*
 * Runs account, profile, sharing, charging, WeChat and push calls of ZYAccountSDK against a
 * CloudServer on a local port, checking return codes and the server's stored tables. Every SDK
 * call answers through a listener lambda that packs its arguments into an AtomicReference; await
 * runs the main looper until that reference is filled, then empties it so the same reference can
 * serve the next call. code reads the retcode as the second-to-last argument. The server is built
 * once and kept across tests, so each test registers its own account number.
 */
package com.alnolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.ChargeDevPurchase;
import com.alnolor.sdk.entity.ChargeInfoDev;
import com.alnolor.sdk.entity.ChargeOrderInfo;
import com.alnolor.sdk.entity.UserBaseInfoEntity;
import com.alnolor.sdk.entity.ZYAuthUser;
import com.alnolor.sdk.entity.ZYUser;
import com.alnolor.sdk.entity.ZYUserToken;
import com.alnolor.sdk.utils.crypto.SessionCipher;
import com.garvira.standin.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The account jobs through ZYAccountSDK against the HTTP cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountCloudTest {
    /**
     * Static and created once, so the users, tokens, verify codes and tables it keeps carry over
     * from test to test; its port is read back through port().
     */
    private static CloudServer server;
    private ZYAccountSDK sdk;

    @Before
    public void setUp() throws Exception {
        if (server == null) server = new CloudServer(1).start(0);
        // Points the SDK's session cipher at this server's public key before any request is made.
        SessionCipher.serverPublicKey = server.publicKey();
        sdk = ZYAccountSDK.getZYAccountSDKInstance(RuntimeEnvironment.getApplication());
        // Domain and port send this SDK's requests to the local server.
        sdk.setZotDomain("127.0.0.1");
        sdk.setZotPort(server.port());
    }

    @After
    public void tearDown() {
        // Clearing the refresh token and the login state, then idling the looper, keeps one test's
        // session out of the next, since each test gets its SDK from the same
        // getZYAccountSDKInstance call.
        sdk.setZotRefreshToken("");
        sdk.setLoginState(false, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the listener to put its arguments into the reference. */
    static Object[] await(AtomicReference<Object[]> got) throws Exception {
        // Polls up to 12000 times with 5 ms sleeps, about a minute, running posted main-looper
        // work on each pass.
        for (int i = 0; i < 12000 && got.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Object[] a = got.get();
        assertNotNull("no answer", a);
        // Emptying the reference is what lets one AtomicReference be reused: without it the next
        // await would return this stale answer at once.
        got.set(null);
        return a;
    }

    static int code(Object[] a) {
        // The retcode is second to last for every listener shape used here: (c, m) puts it at
        // index 0, (t, c, m) at index 1 and (p, n, a, c, m) at index 3.
        return (Integer) a[a.length - 2];
    }

    /** Registers an account through its verify code and leaves the SDK logged in as it. */
    ZYUserToken register(String account, String password) throws Exception {
        AtomicReference<Object[]> got = new AtomicReference<>();
        // The verify request makes the server record a code in verifyCodes, which regist then
        // reads back.
        sdk.getRegistVerify(account, password, (c, m) -> got.set(new Object[]{c, m}));
        assertEquals(200, code(await(got)));
        sdk.regist(account, password, server.verifyCodes.get(account), ZYUser.PhonePushEnum.BaiDuCloud, "ch1", "zh",
                (t, c, m) -> got.set(new Object[]{t, c, m}));
        Object[] a = await(got);
        assertEquals(200, code(a));
        return (ZYUserToken) a[0];
    }

    ZYUserToken login(String account, String password, int expect) throws Exception {
        AtomicReference<Object[]> got = new AtomicReference<>();
        sdk.login(1, account, password, ZYUser.PhonePushEnum.BaiDuCloud, "ch1", "zh", (t, c, m) -> got.set(new Object[]{t, c, m}));
        Object[] a = await(got);
        assertEquals(expect, code(a));
        return (ZYUserToken) a[0];
    }

    /**
     * Wraps any call that takes a plain ZYListener and returns just its retcode.
     */
    int retcode(java.util.function.Consumer<ZYListener> call) throws Exception {
        AtomicReference<Object[]> got = new AtomicReference<>();
        call.accept((c, m) -> got.set(new Object[]{c, m}));
        return code(await(got));
    }

    @Test
    public void registerThenLoginAndRefreshToken() throws Exception {
        ZYUserToken reg = register("13800000001", "pw1");
        assertEquals(reg.getToken(), sdk.getZotToken());
        // A wrong password is expected to give 254, a null token and a logged-out SDK.
        assertNull(login("13800000001", "wrong", 254));
        assertFalse(sdk.isSDKLogin());
        ZYUserToken tok = login("13800000001", "pw1", 200);
        assertEquals(tok.getUserId(), reg.getUserId());
        assertTrue(sdk.isSDKLogin());
        assertEquals(200, retcode(l -> sdk.goRefreshToken(l)));
        assertNotEquals(tok.getToken(), sdk.getZotToken());
        // The server must map the refreshed token to the same user id.
        assertEquals(tok.getUserId(), server.tokens.get(sdk.getZotToken()));
        String refreshed = sdk.getZotToken();
        // Backdates the session by 800 s, then a further 80 s to 880 s, just past the 876 s named
        // in the assertion; getZYAccountSDKInstance is called after each step, and the token is
        // then polled for up to 3000 rounds of 10 ms.
        sdk.sessionStartTime = System.currentTimeMillis() - 800000;
        ZYAccountSDK.getZYAccountSDKInstance(RuntimeEnvironment.getApplication());
        sdk.sessionStartTime -= 80000;
        ZYAccountSDK.getZYAccountSDKInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3000 && refreshed.equals(sdk.getZotToken()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotEquals("a session older than 876 s refreshes its token", refreshed, sdk.getZotToken());
        // An unknown refresh token is expected to give 255 and log the SDK out.
        sdk.setZotRefreshToken("stale");
        assertEquals(255, retcode(l -> sdk.goRefreshToken(l)));
        assertFalse(sdk.isSDKLogin());
    }

    @Test
    public void profilePasswordAndAccountChanges() throws Exception {
        register("13800000002", "pw");
        HashMap<String, Object> map = new HashMap<>();
        map.put("nickname", "Ann");
        map.put("fontSize", 14);
        // fontSize goes in as an Integer and comes back from the server as the string "14".
        assertEquals(200, retcode(l -> sdk.setUserInfo(map, l)));
        // This second update overwrites the nickname with Bo, and the GCM push choice is read back
        // as android_1.
        assertEquals(200, retcode(l -> sdk.setUserInfo("Bo", "false", "true", "false", ZYUser.PhonePushEnum.GCM, "ch2", "22-7", null, "ring", "en", 0, null, l)));
        AtomicReference<Object[]> got = new AtomicReference<>();
        sdk.getUserInfo((u, c, m) -> got.set(new Object[]{u, c, m}));
        JSONObject info = new JSONObject(((ZYUser) await(got)[0]).jsonDetail);
        assertEquals("Bo", info.getString("nickname"));
        assertEquals("14", info.getString("fontSize"));
        assertFalse(info.getBoolean("msgSwitch"));
        assertEquals("android_1", info.getString("phonePush"));

        assertEquals(305, retcode(l -> sdk.modifyPassword("bad", "pw2", l)));
        assertEquals(200, retcode(l -> sdk.modifyPassword("pw", "pw2", l)));
        // The code 000000x is not the recorded one and gives 301; the second verify request's
        // result is discarded, but awaiting it still clears the reference before the newly
        // recorded code is used.
        sdk.getForgetPwdVerify("13800000002", "pw3", (p, n, a, c, m) -> got.set(new Object[]{p, n, a, c, m}));
        assertEquals(true, await(got)[0]);
        assertEquals(301, retcode(l -> sdk.forgetPwdAndSetNew("13800000002", "pw3", "000000x", l)));
        sdk.getForgetPwdVerify("13800000002", "pw3", (p, n, a, c, m) -> got.set(new Object[]{p, n, a, c, m}));
        await(got);
        assertEquals(200, retcode(l -> sdk.forgetPwdAndSetNew("13800000002", "pw3", server.verifyCodes.get("13800000002"), l)));
        login("13800000002", "pw3", 200);

        sdk.getModifyAccountVerify("ann@example.org", "pw3", (p, n, c, m) -> got.set(new Object[]{p, n, c, m}));
        Object[] v = await(got);
        assertEquals(200, code(v));
        // For a new e-mail account the first callback argument is false, unlike the true from the
        // forgotten-password request.
        assertEquals(false, v[0]);
        assertEquals(200, retcode(l -> sdk.modifyAccount("ann@example.org", "pw3", server.verifyCodes.get("ann@example.org"), l)));
        // After the change the old phone number is rejected with 253 and the e-mail logs in; once
        // the user is deleted the e-mail fails with 253 too.
        login("13800000002", "pw3", 253);
        login("ann@example.org", "pw3", 200);
        assertEquals(200, retcode(l -> sdk.deleteUser("pw3", l)));
        login("ann@example.org", "pw3", 253);
    }

    @Test
    public void deviceSharing() throws Exception {
        // Order matters: register leaves the SDK logged in as its account, so registering ann last
        // makes her the acting user and the level 1 entry of kh1.
        String bob = register("13800000004", "pb").getUserId();
        String ann = register("13800000003", "pa").getUserId();
        // The device row is written straight into the server table, not through an SDK call.
        server.table("devices").put("kh1", new JSONObject().put("keyhash", "kh1").put("devTypeId", 1).put("attrs", new JSONObject())
                .put("users", new JSONObject().put(ann, new JSONObject().put("level", 1))));
        AuthorityEntity auth = AuthorityEntity.initAuthorityJSON("{\"type\":\"1\",\"time\":\"100-200\"}");
        AtomicReference<Object[]> got = new AtomicReference<>();
        sdk.authorizeUser("kh1", "13800000004", auth, "son", (u, c, m) -> got.set(new Object[]{u, c, m}));
        Object[] a = await(got);
        assertEquals(200, code(a));
        // authorizeUser is expected to fill in a share time on the AuthorityEntity it was given.
        assertTrue(auth.getShareTime() > 0);
        assertEquals(bob, new JSONObject(((ZYAuthUser) a[0]).jsonDetail).getString("authUserId"));

        sdk.getUserList("kh1", (s, t, c, m) -> got.set(new Object[]{s, t, c, m}));
        List<ZYAuthUser> shares = (List<ZYAuthUser>) await(got)[0];
        assertEquals(1, shares.size());
        AuthorityEntity back = shares.get(0).getAuthority();
        assertEquals(1, back.getValidType());
        // The authority read back from the share list must serialize exactly as the one sent.
        assertEquals(auth.getJsonStrAuthorityDescription(), back.getJsonStrAuthorityDescription());

        // AuthorityEntity(0) replaces the windowed authority, and the remark dad is stored on
        // bob's entry in the device's users.
        assertEquals(200, retcode(l -> sdk.modifyAuthUser("kh1", bob, new AuthorityEntity(0), "dad", l)));
        assertEquals("dad", server.table("devices").get("kh1").getJSONObject("users").getJSONObject(bob).getString("remark"));
        assertEquals(200, retcode(l -> sdk.unAuthorizeUser("kh1", bob, l)));
        // A wrong owner password gives 305; with ann's password the device moves to bob's number,
        // so bob stays in users and ann is removed.
        assertEquals(305, retcode(l -> sdk.moveDevToUser("bad", "kh1", "13800000004", l)));
        assertEquals(200, retcode(l -> sdk.moveDevToUser("pa", "kh1", "13800000004", l)));
        JSONObject users = server.table("devices").get("kh1").getJSONObject("users");
        assertTrue(users.has(bob) && !users.has(ann));
    }

    @Test
    public void sharedAuthorityHoldsOnlyInItsWindow() {
        // Times in the authority JSON are Unix seconds, hence the division by 1000.
        long now = System.currentTimeMillis() / 1000;
        // Type 0 carries no window and holds; type 1 holds while now lies inside from-to, here now
        // minus 60 to now plus 60, and fails once the window ended 60 s ago.
        assertTrue(AuthorityEntity.initAuthorityJSON("{\"type\":\"0\"}").checkUserAuthorityValid());
        assertTrue(AuthorityEntity.initAuthorityJSON("{\"type\":\"1\",\"time\":\"" + (now - 60) + "-" + (now + 60) + "\"}").checkUserAuthorityValid());
        assertFalse(AuthorityEntity.initAuthorityJSON("{\"type\":\"1\",\"time\":\"" + (now - 120) + "-" + (now - 60) + "\"}").checkUserAuthorityValid());
        // Type 2 over the whole day 0-86399 holds when week lists all seven digits and fails when
        // week is empty.
        assertTrue(AuthorityEntity.initAuthorityJSON("{\"type\":\"2\",\"time\":\"0-86399\",\"week\":\"1234567\"}").checkUserAuthorityValid());
        assertFalse(AuthorityEntity.initAuthorityJSON("{\"type\":\"2\",\"time\":\"0-86399\",\"week\":\"\"}").checkUserAuthorityValid());
    }

    @Test
    public void paidDevicePlansAndSmsPacksStayUnpaid() throws Exception {
        String ann = register("13800000005", "pa").getUserId();
        server.table("devices").put("kh2", new JSONObject().put("keyhash", "kh2").put("devTypeId", 1).put("attrs", new JSONObject())
                .put("users", new JSONObject().put(ann, new JSONObject().put("level", 1))));
        AtomicReference<Object[]> got = new AtomicReference<>();
        sdk.getDevChargeInfos((l, c, m) -> got.set(new Object[]{l, c, m}));
        // The server offers two device plans, and plan 2 is priced 9900.
        assertEquals(2, ((List<?>) await(got)[0]).size());
        sdk.getDevChargePayPrice("2", (i, c, m) -> got.set(new Object[]{i, c, m}));
        assertEquals(9900, new JSONObject(((ChargeInfoDev) await(got)[0]).jsonDetail).getInt("price"));
        sdk.buyDevCharge("kh2", "2", (ok, o, c, m) -> got.set(new Object[]{ok, o, c, m}));
        Object[] order = await(got);
        // buyDevCharge reports success with a non-empty prepay id, yet the purchased map stays
        // empty afterwards because the order is never paid.
        assertEquals(true, order[0]);
        assertTrue(((ChargeOrderInfo) order[1]).getPrepayId().length() > 0);
        assertEquals(200, retcode(l -> sdk.buyDevChargeNo("kh2", "1", l)));
        sdk.getDevChargePurchasedInfoMap("kh2", (p, c, m) -> got.set(new Object[]{p, c, m}));
        assertTrue(((Map<Integer, ChargeDevPurchase>) await(got)[0]).isEmpty());
        // Deleting a charge that was never purchased is expected to give 202.
        assertEquals(202, retcode(l -> sdk.deleteDevCharge("kh2", ChargeInfoDev.ChargeTypeEnum.Recorder, l)));
        assertEquals(200, retcode(l -> sdk.setDevPushEmail("kh2", "a@b.c", l)));

        sdk.getSMSChargeInfos((l, c, m) -> got.set(new Object[]{l, c, m}));
        assertEquals(1, ((List<?>) await(got)[0]).size());
        sdk.getSMSChargePayPrice("1", (i, c, m) -> got.set(new Object[]{i, c, m}));
        assertEquals(200, code(await(got)));
        // An SMS pack bought for the logged-in account's own number succeeds, while buySMSChargeNo
        // for a number no test registers gives 253.
        sdk.buySMSCharge("13800000005", "1", (ok, o, c, m) -> got.set(new Object[]{ok, o, c, m}));
        assertEquals(true, await(got)[0]);
        assertEquals(253, retcode(l -> sdk.buySMSChargeNo("19900000000", "1", l)));
    }

    @Test
    public void wechatBindLoginAndRemove() throws Exception {
        register("13800000006", "pw");
        AtomicReference<Object[]> got = new AtomicReference<>();
        // Before binding, the WeChat login answers 311 and hands back a token whose jsonDetail
        // carries the wechatRefreshToken used for binding.
        sdk.wechatOauthLogin("code1", ZYUser.PhonePushEnum.BaiDuCloud, "ch", "zh", (t, c, m) -> got.set(new Object[]{t, c, m}));
        Object[] a = await(got);
        assertEquals(311, code(a));
        String wxRefresh = new JSONObject(((com.alnolor.sdk.entity.ZYUserTokenWechat) a[0]).jsonDetail).getString("wechatRefreshToken");
        sdk.wechatGetBindAccountVerify(wxRefresh, "13800000006", "pw", ZYUser.PhonePushEnum.BaiDuCloud, "ch", "zh",
                (s, u, c, m) -> got.set(new Object[]{s, u, c, m}));
        assertEquals(true, await(got)[0]);
        // Binding uses the code the server recorded for the verify request just made; afterwards
        // the same WeChat code logs in with 200 and the session refreshes.
        sdk.wechatBindAccount(wxRefresh, "13800000006", "pw", server.verifyCodes.get("13800000006"), ZYUser.PhonePushEnum.BaiDuCloud, "ch", "zh",
                (s, c, m) -> got.set(new Object[]{s, c, m}));
        assertEquals(200, code(await(got)));
        sdk.wechatOauthLogin("code1", ZYUser.PhonePushEnum.BaiDuCloud, "ch", "zh", (t, c, m) -> got.set(new Object[]{t, c, m}));
        assertEquals(200, code(await(got)));
        assertEquals(200, retcode(l -> sdk.goRefreshToken(l)));
        assertTrue(sdk.isSDKLogin());
        assertEquals(200, retcode(l -> sdk.wechatRemovePublic(l)));
        assertEquals(200, retcode(l -> sdk.wechatRemoveOauth(l)));
        // After both removals the WeChat login is back to 311.
        sdk.wechatOauthLogin("code1", ZYUser.PhonePushEnum.BaiDuCloud, "ch", "zh", (t, c, m) -> got.set(new Object[]{t, c, m}));
        assertEquals(311, code(await(got)));
    }

    @Test
    public void pushChannelReport() throws Exception {
        register("13800000007", "pw");
        // The push provider and its token are expected on the server's user record as phonePush
        // and channelId.
        assertEquals(200, retcode(l -> sdk.modifyOSPush("huawei", "hw-token", l)));
        JSONObject user = server.users.get("13800000007");
        assertEquals("hw-token", user.getString("channelId"));
        assertEquals("huawei", user.getString("phonePush"));
    }

    @Test
    public void unbindPermissionAccountCarriesTheUserId() throws Exception {
        String ann = register("13800000008", "pw").getUserId();
        server.routes.put("getUnbindDevPermissionAccount", server.routes.get("getUserInfo")); // the owner, logged in, may unbind
        AtomicReference<Object[]> got = new AtomicReference<>();
        // Because the route now answers as getUserInfo does, the reply is the logged-in account,
        // so the parsed userId and phone number must be ann's.
        sdk.getUnbindDevPermissionAccount("kh3", (u, c, m) -> got.set(new Object[]{u, c, m}));
        UserBaseInfoEntity info = (UserBaseInfoEntity) await(got)[0];
        assertEquals(ann, info.getUserId());
        assertEquals("13800000008", info.getPhoneNum());
    }
}
