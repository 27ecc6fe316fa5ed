// Stand-in cloud: the device endpoints (devices, attrs, logs, shares, triggers, scenes, timers, linkages, control tasks, level tree, messages).
package com.garvira.standin;

import static com.garvira.standin.CloudServer.ret;

import crypto.PduCrypto;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class CloudDevices {
    private CloudDevices() {}

    /** A handler that needs a valid token: answers 203 without one. */
    interface UserHandler { JSONObject handle(String user, JSONObject req) throws Exception; }

    static void register(CloudServer s) {
        Map<String, CloudServer.Handler> r = s.routes;
        CloudServer.Handler dns = req -> new JSONObject().put("code", 200).put("data",
                new JSONObject().put("3.0.0", new JSONObject().put("refreshTime", 600).put("servers", s.dnsServers)));
        r.put("app/dns/i/list", dns);
        r.put("ZYMaster/getHttpDNSInfo", dns);
        Map<String, JSONObject> devs = s.table("devices");

        user(s, "registDev", (u, q) -> {
            JSONObject d = devs.get(q.getString("keyhash"));
            if (d == null) {
                d = new JSONObject().put("keyhash", q.getString("keyhash")).put("devTypeId", q.optInt("devTypeId"))
                        .put("users", new JSONObject()).put("attrs", new JSONObject()).put("checkAesKey", s.newId());
                devs.put(q.getString("keyhash"), d);
            }
            JSONObject us = d.getJSONObject("users");
            if (us.length() > 0 && !us.has(u)) return ret(350);
            us.put(u, new JSONObject().put("level", 1).put("pushSwitch", true).put("emailSwitch", false).put("wechatSwitch", false));
            return ret(200);
        });
        r.put("registDevToB", r.get("registDev"));
        user(s, "getBindState", (u, q) -> {
            JSONObject d = devs.get(q.getString("keyhash"));
            JSONObject us = d == null ? new JSONObject() : d.getJSONObject("users");
            String admin = null;
            for (Iterator<String> it = us.keys(); it.hasNext(); ) { String k = it.next(); if (us.getJSONObject(k).optInt("level") == 1) admin = k; }
            return ret(200).put("bind", us.length() > 0).put("online", d != null && "1".equals(attr(d, "online@zot")))
                    .put("admin", u.equals(admin)).put("user", admin == null ? "" : admin);
        });
        dev(s, "deleteDevice", (u, q, d) -> { d.getJSONObject("users").remove(u); return ret(200); });
        r.put("deleteDeviceToB", r.get("deleteDevice"));
        dev(s, "resetDevice", (u, q, d) -> { d.put("users", new JSONObject()); return ret(200); });
        for (String p : new String[]{"getDevList", "getDevListWithAttrs", "getDevListToB", "getDevListWithAttrsToB", "getLevelNodeDevListToB"}) {
            user(s, p, (u, q) -> {
                JSONArray out = new JSONArray();
                for (JSONObject d : devs.values()) {
                    JSONObject b = d.getJSONObject("users").optJSONObject(u);
                    if (b == null || (q.has("mountLevel") && !q.optString("level1").equals(d.optString("level1")))) continue;
                    JSONObject e = new JSONObject(b.toString()).put("keyhash", d.get("keyhash")).put("devTypeId", d.get("devTypeId"))
                            .put("mountLevel", d.optInt("mountLevel")).put("nodeType", d.optInt("nodeType")).put("attrs", d.get("attrs"));
                    for (int i = 1; i <= 4; i++) e.put("level" + i, d.optString("level" + i));
                    out.put(e);
                }
                return ret(200).put("result", out);
            });
        }
        dev(s, "getDevAttrAll", (u, q, d) -> ret(200).put("result", new JSONObject().put("keyhash", d.get("keyhash")).put("attrs", d.get("attrs"))));
        r.put("getDevAttrAllNoGlobal", r.get("getDevAttrAll"));
        dev(s, "setDevAttrs", (u, q, d) -> { setAttr(s, d, q.getString("name"), q.optString("value"), System.currentTimeMillis()); return ret(200); });
        dev(s, "setDevAttrsWithTime", (u, q, d) -> {
            Object o = q.get("attrsWithTime");
            JSONArray a = o instanceof JSONArray ? (JSONArray) o : new JSONArray(o.toString());
            for (int i = 0; i < a.length(); i++) { JSONObject x = a.getJSONObject(i); setAttr(s, d, x.getString("name"), x.optString("value"), x.optLong("time")); }
            return ret(200);
        });
        dev(s, "getLog", (u, q, d) -> {
            long t1 = q.optLong("timestamp1"), t2 = q.optLong("timestamp2", Long.MAX_VALUE);
            int limit = q.optInt("limit", 100);
            JSONArray out = new JSONArray();
            for (JSONObject l : sorted(s.table("logs"))) {
                long t = l.getLong("timestamp");
                if (l.get("keyhash").equals(d.get("keyhash")) && t >= t1 && (t2 <= 0 || t <= t2) && out.length() < limit) out.put(l);
            }
            return ret(200).put("result", out);
        });
        user(s, "getAttrOperation", (u, q) -> {
            JSONArray out = new JSONArray();
            List<String> seen = new ArrayList<>();
            for (JSONObject l : sorted(s.table("logs"))) {
                String op = l.getString("attrName") + "=" + l.getString("attrValue");
                if (l.optInt("devTypeId") == q.optInt("devTypeId") && !seen.contains(op)) {
                    seen.add(op);
                    out.put(new JSONObject().put("operId", String.valueOf(seen.size())).put("operation", op)
                            .put("attrName", l.get("attrName")).put("attrValue", l.get("attrValue")));
                }
            }
            return ret(200).put("result", out);
        });
        dev(s, "getDevCheckAeskeyValue", (u, q, d) -> ret(200).put("result", d.getString("checkAesKey")));
        dev(s, "getEncryptSessionKey", (u, q, d) -> {
            // a new session key for the BLE link, kept with the device, and as hex encrypted under the device's key
            byte[] raw = new byte[8];
            new SecureRandom().nextBytes(raw);
            StringBuilder key = new StringBuilder(), enc = new StringBuilder();
            for (byte x : raw) key.append(String.format("%02x", x));
            for (byte x : PduCrypto.encrypt(key.toString().getBytes("UTF-8"), d.getString("checkAesKey"))) enc.append(String.format("%02x", x));
            d.put("sessionKey", key.toString());
            return ret(200).put("sessionKey", key.toString()).put("sessionKeyEncrypt", enc.toString());
        });
        dev(s, "setDevPushSwitch", (u, q, d) -> {
            JSONObject b = d.getJSONObject("users").getJSONObject(u);
            for (String k : new String[]{"pushSwitch", "emailSwitch", "wechatSwitch"}) if (q.has(k)) b.put(k, q.optBoolean(k));
            return ret(200);
        });
        r.put("setDevPushSwitchToB", r.get("setDevPushSwitch"));

        crud(s, "tempShares", "tempShareId", "shareTempUser", "modifyTempUser", "deleteTempUser", null, 359);
        crud(s, "customTriggers", "triggerId", "addCustomerTrigger", "modifyCustomerTrigger", "deleteCustomerTrigger", "getCustomerTriggerList", 502);
        crud(s, "scenes", "sceneId", "addScene", "modifyScene", "deleteScene", "getSceneList", 553);
        crud(s, "timedTasks", "timedTaskId", "addTimedTask", "modifyTimedTask", "deleteTimedTask", "getTimedTask", 552);
        crud(s, "linkages", "linkageId", "addDevLinkage", "modifyDevLinkage", "deleteDevLinkage", "getDevLinkageList", 550);
        crud(s, "controlTasks", "multiControlId", "addDevMultiControl", "modifyDevMultiControl", "deleteDevMultiControl", "getDevMultiControlList", 556);
        user(s, "getSceneInfo", (u, q) -> {
            JSONObject sc = s.table("scenes").get(q.optString("sceneId"));
            if (sc == null || !u.equals(sc.opt("owner"))) return ret(553);
            String t = new String[]{"timedTasks", "linkages", "controlTasks"}[Math.max(0, Math.min(2, sc.optInt("sceneType")))];
            JSONArray tasks = new JSONArray();
            for (JSONObject x : sorted(s.table(t))) if (sc.get("sceneId").equals(x.optString("sceneId"))) tasks.put(x);
            return new JSONObject(sc.toString()).put("retcode", 200).put("result", tasks);
        });
        user(s, "startDevMultiControl", (u, q) -> {
            JSONObject sc = s.table("scenes").get(q.optString("sceneId"));
            if (sc == null || !u.equals(sc.opt("owner"))) return ret(553);
            if (sc.optInt("sceneType") != 2) return ret(555);
            JSONArray out = new JSONArray();
            for (JSONObject x : sorted(s.table("controlTasks"))) {
                if (!sc.get("sceneId").equals(x.optString("sceneId"))) continue;
                JSONObject d = devs.get(x.optString("keyhash"));
                int code = d == null ? 400 : !d.getJSONObject("users").has(u) ? 353 : 200;
                if (code == 200) setAttr(s, d, x.getString("attrName"), x.optString("attrValue"), System.currentTimeMillis());
                out.put(new JSONObject().put("keyhash", x.optString("keyhash")).put("retcode", code));
            }
            return ret(200).put("result", out);
        });
        user(s, "getTriggerList", (u, q) -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : sorted(s.table("triggers")))
                for (JSONObject d : devs.values())
                    if (d.getJSONObject("users").has(u) && d.optInt("devTypeId") == t.optInt("devTypeId")) { out.put(t); break; }
            return ret(200).put("result", out);
        });
        dev(s, "setTriggerSwitch", (u, q, d) -> { d.put("trigger." + q.getString("triggerId"), q.optString("triggerSwitch")); return ret(200); });
        dev(s, "getTriggerSwitch", (u, q, d) -> ret(200).put("switch", d.optString("trigger." + q.getString("triggerId"), "false")));

        Map<String, JSONObject> tree = s.table("levelTree");
        user(s, "addLevelTree", (u, q) -> {
            String p = path(u, q, q.optInt("level"));
            if (tree.containsKey(p)) return ret(326);
            if (q.optInt("level") > 1 && !tree.containsKey(path(u, q, q.optInt("level") - 1))) return ret(328);
            tree.put(p, new JSONObject().put("owner", u));
            return ret(200);
        });
        user(s, "getLevelTree", (u, q) -> {
            String pre = path(u, q, q.optInt("level") - 1) + "/";
            JSONArray out = new JSONArray();
            for (String k : new java.util.TreeSet<>(tree.keySet()))
                if (k.startsWith(pre) && k.indexOf('/', pre.length()) < 0) out.put(k.substring(pre.length()));
            return ret(200).put("result", out);
        });
        for (String p : new String[]{"deleteLevelTree", "deleteLevelTreeToB"}) user(s, p, (u, q) -> {
            String key = path(u, q, q.optInt("level"));
            if (tree.remove(key) == null) return ret(327);
            tree.keySet().removeIf(k -> k.startsWith(key + "/"));
            return ret(200);
        });
        for (String p : new String[]{"setLevelTree", "setLevelTreeToB"}) user(s, p, (u, q) -> {
            int level = q.optInt("level");
            String key = path(u, q, level);
            if (!tree.containsKey(key)) return ret(327);
            String to = path(u, q, level - 1) + "/" + q.optString("modifyLevel");
            if (tree.containsKey(to)) return ret(326);
            for (String k : new ArrayList<>(tree.keySet()))
                if (k.equals(key) || k.startsWith(key + "/")) tree.put(to + k.substring(key.length()), tree.remove(k));
            return ret(200);
        });
        user(s, "setLevelCorresponding", (u, q) -> {
            JSONObject c = new JSONObject().put("userId", u);
            int n = 0;
            for (int i = 1; i <= 4; i++) if (q.optString("level" + i).length() > 0) { c.put("level" + i, q.getString("level" + i)); n = i; }
            s.table("levelCorresponding").put(u, c.put("levelCount", n));
            return ret(200);
        });
        user(s, "getLevelCorresponding", (u, q) -> {
            JSONObject c = s.table("levelCorresponding").get(u);
            return c == null ? ret(324) : new JSONObject(c.toString()).put("retcode", 200);
        });
        user(s, "deleteLevelCorresponding", (u, q) -> s.table("levelCorresponding").remove(u) == null ? ret(324) : ret(200));
        for (String p : new String[]{"setDevLevelRelation", "setDevLevelRelationToB"}) dev(s, p, (u, q, d) -> {
            int m = q.optInt("mountLevel");
            if (m > 1 && !tree.containsKey(path(u, q, m - 1))) return ret(327);
            d.put("mountLevel", m);
            for (int i = 1; i <= 4; i++) d.put("level" + i, i < m ? q.optString("level" + i) : "");
            return ret(200);
        });
        for (String p : new String[]{"setDevLevelNodeType", "setDevLevelNodeTypeToB"}) dev(s, p, (u, q, d) -> { d.put("nodeType", q.optInt("nodeType")); return ret(200); });

        r.put("Message/getMsgListForLanguage", q -> {
            JSONArray msgs = new JSONArray(), dels = new JSONArray();
            for (JSONObject m : sorted(s.table("messages"))) {
                if (m.optLong("newstime") <= q.optLong("timestamp")) continue;
                if (q.has("devTypeId") && m.has("devTypeId") && !m.optString("devTypeId").equals(q.optString("devTypeId"))) continue;
                (m.optInt("isdelete") == 1 ? dels : msgs).put(m);
            }
            return ret(200).put("msgList", msgs).put("deleteList", dels);
        });
        r.put("Message/getMsgTypeListForLanguage", q -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : sorted(s.table("messageTypes"))) if (t.optString("language", q.optString("language")).equals(q.optString("language"))) out.put(t);
            return ret(200).put("msgTypeList", out);
        });
        user(s, "getWechatPublicQRcode", (u, q) -> ret(200).put("weURL", "http://127.0.0.1:" + s.port() + "/qr/" + u));
        user(s, "feedback", (u, q) -> { s.table("feedback").put(s.newId(), q.put("userId", u)); return ret(200); });
        r.put("fms/newton/feedback", q -> { s.table("feedback").put(s.newId(), q); return new JSONObject().put("code", q.has("content") ? 200 : 202); });
    }

    interface DevHandler { JSONObject handle(String user, JSONObject req, JSONObject dev) throws Exception; }

    static void user(CloudServer s, String path, UserHandler h) {
        s.routes.put(path, q -> { String u = s.userOf(q); return u == null ? ret(203) : h.handle(u, q); });
    }

    /** A device endpoint: 400 for an unknown keyhash, 353 when the user has not bound it. */
    static void dev(CloudServer s, String path, DevHandler h) {
        user(s, path, (u, q) -> {
            JSONObject d = s.table("devices").get(q.optString("keyhash"));
            if (d == null) return ret(400);
            if (!d.getJSONObject("users").has(u)) return ret(353);
            return h.handle(u, q, d);
        });
    }

    /** Add (answers the new id), modify and delete by id (notFound for an id the user does not own), list (filtered by keyhash/sceneId when given). */
    static void crud(CloudServer s, String table, String idField, String add, String mod, String del, String list, int notFound) {
        Map<String, JSONObject> t = s.table(table);
        user(s, add, (u, q) -> {
            String id = s.newId();
            t.put(id, fields(q).put(idField, id).put("owner", u).put("timestamp", System.currentTimeMillis()));
            return ret(200).put(idField, id);
        });
        user(s, mod, (u, q) -> {
            JSONObject x = t.get(q.optString(idField));
            if (x == null || !u.equals(x.opt("owner"))) return ret(notFound);
            JSONObject f = fields(q);
            for (Iterator<String> it = f.keys(); it.hasNext(); ) { String k = it.next(); x.put(k, f.get(k)); }
            return ret(200);
        });
        user(s, del, (u, q) -> {
            JSONObject x = t.get(q.optString(idField));
            if (x == null || !u.equals(x.opt("owner"))) return ret(notFound);
            t.remove(q.optString(idField));
            return ret(200);
        });
        if (list != null) user(s, list, (u, q) -> {
            JSONArray out = new JSONArray();
            for (JSONObject x : sorted(t))
                if (u.equals(x.opt("owner")) && (!q.has("keyhash") || q.get("keyhash").equals(x.opt("keyhash")))
                        && (!q.has("sceneId") || q.optString("sceneId").equals(x.optString("sceneId")))) out.put(x);
            return ret(200).put("result", out);
        });
    }

    static JSONObject fields(JSONObject q) throws Exception {
        JSONObject f = new JSONObject(q.toString());
        for (String k : new String[]{"token", "tenantId", "version", "appId", "secret", "time", "_method", "_path"}) f.remove(k);
        return f;
    }

    static List<JSONObject> sorted(Map<String, JSONObject> t) {
        List<JSONObject> l = new ArrayList<>(t.values());
        l.sort((a, b) -> Long.compare(a.optLong("timestamp"), b.optLong("timestamp")));
        return l;
    }

    static String attr(JSONObject d, String name) throws Exception {
        JSONObject a = d.getJSONObject("attrs").optJSONObject(name);
        return a == null ? null : a.optString("value");
    }

    static void setAttr(CloudServer s, JSONObject d, String name, String value, long time) throws Exception {
        d.getJSONObject("attrs").put(name, new JSONObject().put("value", value).put("time", time));
        s.table("logs").put(s.newId(), new JSONObject().put("keyhash", d.get("keyhash")).put("devTypeId", d.optInt("devTypeId"))
                .put("attrName", name).put("attrValue", value).put("timestamp", time).put("content", name + "=" + value).put("type", "attr"));
    }

    static String path(String u, JSONObject q, int level) {
        StringBuilder b = new StringBuilder(u);
        for (int i = 1; i <= level; i++) b.append('/').append(q.optString("level" + i));
        return b.toString();
    }
}
