// Stand-in cloud: the account endpoints (register, verify codes, login, tokens, user info, passwords, shares, charge plans unpaid, SMS packs, WeChat binding, push channel).
package com.garvira.standin;

import static com.garvira.standin.CloudServer.ret;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class CloudAccounts {
    private CloudAccounts() {}

    static void register(CloudServer s) throws Exception {
        Map<String, CloudServer.Handler> r = s.routes;
        Map<String, JSONObject> devs = s.table("devices");
        Map<String, JSONObject> wechat = s.table("wechatLogins");   // wechat refresh token -> {openId}
        Map<String, JSONObject> orders = s.table("orders");
        s.table("chargeInfos").put("1", new JSONObject().put("chargeId", "1").put("devTypeId", 1).put("chargeMark", 1)
                .put("activeTime", 30).put("price", 1000).put("saveTime", 7).put("discountInfo", ""));
        s.table("chargeInfos").put("2", new JSONObject().put("chargeId", "2").put("devTypeId", 1).put("chargeMark", 2)
                .put("activeTime", 365).put("price", 9900).put("saveTime", 0).put("discountInfo", ""));
        s.table("smsCharges").put("1", new JSONObject().put("chargeId", "1").put("bars", 100).put("price", 500).put("discountInfo", ""));

        r.put("getRegistVerify", q -> {
            if (s.users.containsKey(q.optString("account"))) return ret(252);
            return sendCode(s, q.optString("account"));
        });
        r.put("regist", q -> {
            String account = q.optString("account");
            if (s.users.containsKey(account)) return ret(252);
            if (!checkCode(s, account, q)) return ret(301);
            JSONObject u = new JSONObject().put("userId", s.newId()).put("password", q.optString("password"))
                    .put(isPhone(account) ? "phoneNum" : "email", account).put("nickname", account).put("smsRemain", 0)
                    .put("msgSwitch", true).put("pushSwitch", true).put("emailSwitch", false).put("wechatSwitch", false);
            s.users.put(account, u);
            return session(s, u, q, "0");
        });
        r.put("login", q -> {
            JSONObject u = s.users.get(q.optString("account"));
            if (u == null) return ret(253);
            if (!u.optString("password").equals(q.optString("password"))) return ret(254);
            return session(s, u, q, "0");
        });
        r.put("loginAuto", q -> {
            JSONObject u = byId(s, s.refreshTokens.get(q.optString("refreshToken")));
            return u == null ? ret(255) : session(s, u, q, "0");
        });
        r.put("wechatOauthAutoLogin", q -> {
            JSONObject u = byId(s, s.refreshTokens.get(q.optString("refreshToken")));
            if (u == null || !q.optString("wechatOauthOpenId").equals(u.optString("wechatOauthOpenid"))) return ret(255);
            return session(s, u, q, "1");
        });
        r.put("wechatOauthLogin", q -> {
            if (q.optString("code").isEmpty()) return ret(310);
            String openId = "wx" + md5(q.getString("code")).substring(0, 16);
            String wxRefresh = "wxr" + s.newId();
            wechat.put(wxRefresh, new JSONObject().put("openId", openId));
            JSONObject u = null;
            for (JSONObject x : s.users.values()) if (openId.equals(x.optString("wechatOauthOpenid"))) u = x;
            JSONObject out = u == null ? ret(311) : session(s, u, q, "1");
            return out.put("wechatOauthOpenId", openId).put("wechatRefreshToken", u == null ? wxRefresh : out.getString("refreshToken"))
                    .put("wechatToken", "wxt" + s.newId());
        });
        r.put("wechatGetBindAccountVerify", q -> {
            if (!wechat.containsKey(q.optString("refreshToken"))) return ret(255);
            JSONObject u = s.users.get(q.optString("account"));
            if (u != null && !u.optString("password").equals(q.optString("password"))) return ret(254);
            JSONObject out = sendCode(s, q.optString("account"));
            return out.put("userId", u == null ? "" : u.getString("userId"));
        });
        r.put("wechatBindAccount", q -> {
            JSONObject w = wechat.get(q.optString("refreshToken"));
            if (w == null) return ret(255);
            String account = q.optString("account");
            if (!checkCode(s, account, q)) return ret(301);
            JSONObject u = s.users.get(account);
            if (u == null) {
                u = new JSONObject().put("userId", s.newId()).put("password", q.optString("password")).put(isPhone(account) ? "phoneNum" : "email", account);
                s.users.put(account, u);
            } else if (!u.optString("password").equals(q.optString("password"))) return ret(254);
            u.put("wechatOauthOpenid", w.getString("openId"));
            wechat.remove(q.optString("refreshToken"));
            return session(s, u, q, "1");
        });
        user(s, "wechatRemoveOauth", (u, q) -> { u.remove("wechatOauthOpenid"); return ret(200); });
        user(s, "wechatRemovePublic", (u, q) -> { u.remove("wechatPublicOpenid"); return ret(200); });
        user(s, "modifyOsPush", (u, q) -> { u.put("phonePush", q.optString("osPush")).put("channelId", q.optString("channelId")); return ret(200); });

        CloudServer.Handler info = q -> {
            JSONObject u = byId(s, s.userOf(q));
            if (u == null) return ret(203);
            JSONObject out = new JSONObject(u.toString()).put("retcode", 200);
            out.remove("password");
            return out;
        };
        r.put("getUserInfo", info);
        r.put("openGetUserInfo", info);
        user(s, "setUserInfo", (u, q) -> {
            for (String k : new String[]{"nickname", "phonePush", "channelId", "noDisturbTime", "headProtrait", "ring", "language", "fontSize", "personalInfo"})
                if (q.has(k)) u.put(k, q.getString(k));
            for (String k : new String[]{"msgSwitch", "pushSwitch", "emailSwitch", "wechatSwitch"}) if (q.has(k)) u.put(k, q.optBoolean(k));
            return ret(200);
        });
        user(s, "modifyPassword", (u, q) -> {
            if (!u.optString("password").equals(q.optString("password"))) return ret(305);
            u.put("password", q.optString("newPassword"));
            return ret(200);
        });
        r.put("getForgetPwdVerify", q -> {
            JSONObject u = s.users.get(q.optString("account"));
            if (u == null) return ret(253);
            return sendCode(s, q.optString("account")).put("account", q.optString("account"));
        });
        r.put("forgetPwdAndSet", q -> {
            JSONObject u = s.users.get(q.optString("account"));
            if (u == null) return ret(253);
            if (!checkCode(s, q.optString("account"), q)) return ret(301);
            u.put("password", q.optString("password"));
            return ret(200);
        });
        user(s, "getModifyAccountVerify", (u, q) -> {
            String account = q.optString("account");
            if (!u.optString("password").equals(q.optString("password"))) return ret(305);
            if (account.equals(accountOf(s, u))) return ret(307);
            if (s.users.containsKey(account)) return ret(isPhone(account) ? 308 : 309);
            return sendCode(s, account).put("smsRemain", u.optInt("smsRemain"));
        });
        user(s, "modifyAccount", (u, q) -> {
            String account = q.optString("account");
            if (!u.optString("password").equals(q.optString("password"))) return ret(305);
            if (!checkCode(s, account, q)) return ret(301);
            s.users.remove(accountOf(s, u));
            u.remove("phoneNum");
            u.remove("email");
            s.users.put(account, u.put(isPhone(account) ? "phoneNum" : "email", account));
            return ret(200);
        });
        user(s, "deleteUser", (u, q) -> {
            if (!u.optString("password").equals(q.optString("password"))) return ret(305);
            String id = u.getString("userId");
            s.users.remove(accountOf(s, u));
            s.tokens.values().removeIf(id::equals);
            s.refreshTokens.values().removeIf(id::equals);
            for (JSONObject d : devs.values()) d.getJSONObject("users").remove(id);
            return ret(200);
        });

        for (String p : new String[]{"authorizeUser", "authorizeUserToB"}) admin(s, p, (u, q, d) -> {
            JSONObject to = s.users.get(q.optString("account"));
            if (to == null) return ret(253);
            JSONObject b = new JSONObject().put("level", 2).put("authority", q.optString("authority")).put("remark", q.optString("remark"))
                    .put("pushSwitch", true).put("emailSwitch", false).put("wechatSwitch", false);
            d.getJSONObject("users").put(to.getString("userId"), b);
            return shareOf(s, to, b).put("retcode", 200);
        });
        for (String p : new String[]{"modifyAuthUser", "modifyAuthUserToB"}) admin(s, p, (u, q, d) -> {
            JSONObject b = d.getJSONObject("users").optJSONObject(q.optString("authUserId"));
            if (b == null || b.optInt("level") == 1) return ret(353);
            b.put("authority", q.optString("authority")).put("remark", q.optString("remark"));
            return ret(200);
        });
        for (String p : new String[]{"unAuthorizeUser", "unAuthorizeUserToB"}) admin(s, p, (u, q, d) -> {
            JSONObject us = d.getJSONObject("users");
            if (!us.has(q.optString("authUserId")) || q.optString("authUserId").equals(u.getString("userId"))) return ret(353);
            us.remove(q.optString("authUserId"));
            return ret(200);
        });
        for (String p : new String[]{"getUserList", "getUserListToB", "openGetUserList"}) admin(s, p, (u, q, d) -> {
            JSONArray share = new JSONArray(), temp = new JSONArray();
            JSONObject us = d.getJSONObject("users");
            for (Iterator<String> it = us.keys(); it.hasNext(); ) {
                String id = it.next();
                if (!id.equals(u.getString("userId"))) share.put(shareOf(s, byId(s, id), us.getJSONObject(id)));
            }
            for (JSONObject t : s.table("tempShares").values())
                if (d.get("keyhash").equals(t.opt("keyhash"))) temp.put(new JSONObject().put("tempShareId", t.get("tempShareId"))
                        .put("remark", t.optString("remark")).put("authority", t.optString("authority")));
            return ret(200).put("share", share).put("tempShare", temp);
        });
        admin(s, "moveDevToUser", (u, q, d) -> {
            if (!u.optString("password").equals(q.optString("password"))) return ret(305);
            JSONObject to = s.users.get(q.optString("account"));
            if (to == null) return ret(253);
            JSONObject us = d.getJSONObject("users");
            us.put(to.getString("userId"), us.remove(u.getString("userId")));
            return ret(200);
        });

        user(s, "getChargeInfos", (u, q) -> ret(200).put("result", new JSONArray(s.table("chargeInfos").values())));
        user(s, "getPayPrice", (u, q) -> {
            JSONObject c = s.table("chargeInfos").get(q.optString("chargeId"));
            return c == null ? ret(202) : new JSONObject(c.toString()).put("period", c.optInt("activeTime")).put("retcode", 200);
        });
        admin(s, "getPayInfoList", (u, q, d) -> {
            JSONArray out = new JSONArray();
            for (JSONObject p : s.table("purchases").values()) if (d.get("keyhash").equals(p.opt("keyhash"))) out.put(p);
            return ret(200).put("result", out);
        });
        for (String p : new String[]{"buyCharge", "buyChargeNo"}) admin(s, p, (u, q, d) -> {
            JSONObject c = s.table("chargeInfos").get(q.optString("chargeId"));
            return c == null ? ret(202) : order(s, orders, q.put("userId", u.getString("userId")), c.optInt("price"));
        });
        admin(s, "deleteCharge", (u, q, d) -> {
            boolean gone = s.table("purchases").values().removeIf(p -> d.optString("keyhash").equals(p.optString("keyhash")) && q.optInt("chargeMark") == p.optInt("chargeMark"));
            return ret(gone ? 200 : 202);
        });
        admin(s, "setPushEmail", (u, q, d) -> {
            for (JSONObject p : s.table("purchases").values()) if (d.get("keyhash").equals(p.opt("keyhash"))) p.put("email", q.optString("email"));
            return ret(200);
        });
        r.put("getSMSChargeInfos", q -> ret(200).put("result", new JSONArray(s.table("smsCharges").values())));
        r.put("getSMSPayPrice", q -> {
            JSONObject c = s.table("smsCharges").get(q.optString("chargeId"));
            return c == null ? ret(202) : new JSONObject(c.toString()).put("retcode", 200);
        });
        for (String p : new String[]{"buySMSCharge", "buySMSChargeNo"}) r.put(p, q -> {
            JSONObject c = s.table("smsCharges").get(q.optString("chargeId"));
            if (c == null) return ret(202);
            return s.users.containsKey(q.optString("phoneNum")) ? order(s, orders, q, c.optInt("price")) : ret(253);
        });
    }

    interface UserHandler { JSONObject handle(JSONObject user, JSONObject req) throws Exception; }
    interface DevHandler { JSONObject handle(JSONObject user, JSONObject req, JSONObject dev) throws Exception; }

    /** Needs a valid token (else 203); hands on the user record. */
    static void user(CloudServer s, String path, UserHandler h) {
        s.routes.put(path, q -> { JSONObject u = byId(s, s.userOf(q)); return u == null ? ret(203) : h.handle(u, q); });
    }

    /** Needs the device's admin (level 1): 400 for an unknown keyhash, 353 otherwise. */
    static void admin(CloudServer s, String path, DevHandler h) {
        user(s, path, (u, q) -> {
            JSONObject d = s.table("devices").get(q.optString("keyhash"));
            if (d == null) return ret(400);
            JSONObject b = d.getJSONObject("users").optJSONObject(u.getString("userId"));
            return b == null || b.optInt("level") != 1 ? ret(353) : h.handle(u, q, d);
        });
    }

    static JSONObject byId(CloudServer s, String userId) {
        if (userId != null) for (JSONObject u : s.users.values()) if (userId.equals(u.optString("userId"))) return u;
        return null;
    }

    static String accountOf(CloudServer s, JSONObject u) {
        for (Map.Entry<String, JSONObject> e : s.users.entrySet()) if (e.getValue() == u) return e.getKey();
        return null;
    }

    static boolean isPhone(String account) { return account.matches("\\+?[0-9]+"); }

    /** A fresh token pair for the user; the reply carries the previous login's time, way and phone type. */
    static JSONObject session(CloudServer s, JSONObject u, JSONObject q, String way) throws Exception {
        String id = u.getString("userId"), refresh = "rt" + s.newId() + Long.toHexString(System.nanoTime());
        s.refreshTokens.values().removeIf(id::equals);
        s.refreshTokens.put(refresh, id);
        JSONObject out = ret(200).put("token", s.issueToken(id)).put("refreshToken", refresh).put("userId", id)
                .put("lastLoginTime", u.optLong("lastLoginTime")).put("lastLoginWay", u.optString("lastLoginWay"))
                .put("lastLoginPhoneType", u.optString("lastLoginPhoneType"));
        u.put("lastLoginTime", System.currentTimeMillis()).put("lastLoginWay", way).put("lastLoginPhoneType", q.optString("phonePush"));
        if (q.has("channelId")) u.put("channelId", q.optString("channelId")).put("phonePush", q.optString("phonePush"));
        return out;
    }

    /** "Sends" a 6-digit code to the account (kept in verifyCodes, where the recipient reads it). */
    static JSONObject sendCode(CloudServer s, String account) throws Exception {
        if (account.isEmpty()) return ret(202);
        s.verifyCodes.put(account, String.format("%06d", (int) (Math.random() * 1000000)));
        System.out.println("stand-in cloud: verify code for " + account + ": " + s.verifyCodes.get(account));
        JSONObject u = s.users.get(account);
        return ret(200).put("sendMode", isPhone(account) ? 0 : 1).put("smsRemain", u == null ? 0 : u.optInt("smsRemain"));
    }

    static boolean checkCode(CloudServer s, String account, JSONObject q) {
        String code = s.verifyCodes.get(account);
        if (code == null || !code.equals(q.optString("verifyCode"))) return false;
        s.verifyCodes.remove(account);
        return true;
    }

    static JSONObject shareOf(CloudServer s, JSONObject u, JSONObject binding) throws Exception {
        return new JSONObject().put("authUserId", u.getString("userId")).put("nickname", u.optString("nickname"))
                .put("phoneNum", u.optString("phoneNum")).put("email", u.optString("email")).put("headProtrait", u.optString("headProtrait"))
                .put("remark", binding.optString("remark")).put("authority", binding.optString("authority")).put("level", binding.optInt("level"));
    }

    /** An unpaid order to pay through WeChat; a purchase or SMS pack follows payment, which this stand-in never receives. */
    static JSONObject order(CloudServer s, Map<String, JSONObject> orders, JSONObject q, int price) throws Exception {
        String id = s.newId(), nonce = md5(id + System.nanoTime()).substring(0, 16);
        long ts = System.currentTimeMillis() / 1000;
        orders.put(id, new JSONObject().put("prepay_id", "wx" + id).put("chargeId", q.optString("chargeId")).put("keyhash", q.optString("keyhash"))
                .put("phoneNum", q.optString("phoneNum")).put("userId", q.optString("userId")).put("price", price).put("paid", false));
        return ret(200).put("return_code", "SUCCESS").put("result_code", "SUCCESS").put("prepay_id", "wx" + id).put("nonce_str", nonce)
                .put("trade_type", "APP").put("timestamp", ts).put("sign", md5("prepay_id=wx" + id + "&nonce_str=" + nonce + "&timestamp=" + ts).toUpperCase());
    }

    static String md5(String text) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) b.append(String.format("%02x", x));
        return b.toString();
    }
}
