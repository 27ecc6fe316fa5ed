package com.garvira.zyit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garvira.standin.CloudServer;
import com.garvira.start.AppHarness;
import java.util.List;
import android.app.NotificationManager;
import android.content.Context;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device-cloud jobs of IOTSDKModule (JS module ZYAccountModule) against the HTTP cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevCloudTest {
    static CloudServer cloud;
    AppHarness app;
    String user;

    @Before
    public void setUp() throws Exception {
        if (cloud == null) cloud = new CloudServer(1).start(0);
        AppHarness.useCloud(cloud).commit();
        app = AppHarness.boot();
        app.call("ZYAccountModule.setZotPort [" + cloud.port() + "]"); // the SDK keeps the port it was first given
        user = "u" + cloud.newId();
        call("setZotToken [\"" + cloud.issueToken(user) + "\"]");
    }

    /** Plays one bridge call and waits for its promise; returns what JS got ("resolve ..." or "reject ..."). */
    private String call(String line) throws Exception {
        // The target is the module name plus the first word, e.g. "ZYAccountModule.bindDev";
        // remembering the line count first means an answer left over from an earlier call can't
        // match.
        String target = "ZYAccountModule." + line.substring(0, line.indexOf(' '));
        int start = app.lines().size();
        app.call("ZYAccountModule." + line);
        // Up to 6000 rounds of 10 ms with the app idled in between (about a minute), after which
        // "none" is returned so the caller's assertion fails.
        for (int i = 0; i < 6000; i++) {
            List<String> out = app.lines();
            for (String l : out.subList(start, out.size()))
                if (l.startsWith("resolve " + target + " ") || l.startsWith("reject " + target + " ")) return l;
            app.idle();
            Thread.sleep(10);
        }
        return "none";
    }

    /** The resolved value as JSON text (a string comes back unquoted). */
    private String ok(String line) throws Exception {
        String out = call(line);
        assertTrue(line + " -> " + out, out.startsWith("resolve"));
        Object v = new JSONArray("[" + out.substring(out.indexOf(' ', 8) + 1) + "]").get(0);
        return v.toString();
    }

    private void has(String line, String part) throws Exception {
        String v = ok(line);
        assertTrue(line + " -> " + v, v.contains(part));
    }

    @Test
    public void sessionAndServerSettings() throws Exception {
        ok("setZotDomain [\"127.0.0.1\"]");
        ok("setZotPort [" + cloud.port() + "]");
        ok("setTenantId [1]");
        // The base URL is built from the domain and port just set, plus the "/newton/" path.
        assertEquals("http://127.0.0.1:" + cloud.port() + "/newton/", ok("getZotUrlBaseStr []"));
        assertEquals("127.0.0.1", ok("getZotServer []"));
        assertEquals("1", ok("getZotTenantId []"));
        ok("setZotRefreshToken [\"r1\"]");
        assertEquals("r1", ok("getZotRefreshToken []"));
        // Sent through app.call without waiting for a promise; only the value read back by
        // getDNSKey is checked.
        app.call("ZYAccountModule.setDNSKey [\"k1\"]");
        assertEquals("k1", ok("getDNSKey []"));
        ok("setHttpDNSServerIP [\"127.0.0.1\"]");
        ok("setHttpDNSServerNewPort [" + cloud.port() + "]");
        has("getDNSUrlBaseStr [true]", "127.0.0.1:" + cloud.port());
        ok("setAppIdAndSecret [\"a1\", \"0a1b\"]");
        ok("getCurrentRNMainJSCodeDescWithApp []");
        // A "localhost" domain and a tenant id of 0 are both expected to be refused.
        assertTrue(call("setZotDomain [\"localhost\"]").startsWith("reject"));
        assertTrue(call("setTenantId [0]").startsWith("reject"));
    }

    @Test
    public void serverDirectoryNamesTheStandIns() throws Exception {
        has("getHttpDNSInfoWithAppId [\"a1\"]", "\"zotDomain\":\"127.0.0.1\"");
        long asked = dnsRequests();
        has("getHttpDNSInfoWithCompanyCodeInfo [\"c1\"]", "\"tenantId\":1");
        assertEquals("served from the cache until refreshTime", asked, dnsRequests());
    }

    private long dnsRequests() {
        // Counts the recorded requests whose path starts with "app/dns", holding the list's
        // monitor while streaming it.
        synchronized (cloud.requests) {
            return cloud.requests.stream().filter(r -> r.optString("path").startsWith("app/dns")).count();
        }
    }

    @Test
    public void bindListAttrsLogsAndDelete() throws Exception {
        // Keyhashes get a fresh id, so repeated or parallel tests never bind the same device.
        String kh = "kh" + cloud.newId();
        ok("bindDev [\"" + kh + "\", \"12\"]");
        assertEquals("true", ok("isSDKLogin []"));
        has("getDevBindState [\"" + kh + "\", \"12\"]", "\"isBound\":true");
        has("getDevListWithSomeAttrs []", kh);
        ok("setDevAttrs [\"" + kh + "\", \"color\", \"red\"]");
        has("getDevAttrList [\"" + kh + "\"]", "red");
        ok("getDevListWithSomeAttrs []");
        // Reaches into the module instance to check that the previous attribute refresh updated
        // its cached device entry.
        assertEquals("red", ((IOTSDKModule) app.module("ZYAccountModule")).findZYITDevice(kh).getString("color"));
        ok("devBindCamera2 [\"" + kh + "\", {\"cameraId\": \"cam8\"}]");
        has("getDevAttrList [\"" + kh + "\"]", "cam8");
        ok("devBindCamera [\"" + kh + "\", {\"cameraId\": \"cam7\", \"accessToken\": \"at\"}]");
        has("getDevAttrListForNoGlobal [\"" + kh + "\"]", "cam7");
        ok("devDeleteCamera [\"" + kh + "\"]");
        has("getDevLogs [\"" + kh + "\", 0, 0, 10]", "color");
        has("getDevAttrOperation [\"12\"]", "red");
        assertFalse(ok("getDevCheckAeskeyValue [\"" + kh + "\"]").isEmpty());
        // Three push switch flags are sent; the device list must then show emailSwitch true.
        ok("setDevPushSwitch [\"" + kh + "\", \"false\", \"true\", \"false\"]");
        has("getDevList []", "\"emailSwitch\":true");
        // Updating the recent devices posts a notification whose first action is titled with the
        // device name "lamp".
        ok("updateLastDevs [[{\"keyhash\": \"" + kh + "\", \"level\": 1, \"devTypeId\": 12, \"devName\": \"lamp\"}]]");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("lamp", shadowOf(nm).getAllNotifications().get(0).actions[0].title.toString());
        ok("deleteDevice [\"" + kh + "\"]");
        assertFalse(ok("getDevList []").contains(kh));
        // The device is bound again and then reset; binding once more must not fail with "350".
        ok("bindDev [\"" + kh + "\", \"12\"]");
        ok("devResetDev [\"" + kh + "\"]");
        assertFalse(call("bindDev [\"" + kh + "\", \"12\"]").contains("350"));
        // An unknown keyhash is expected to reject with code "400".
        assertTrue(call("getDevAttrList [\"nosuchdev\"]").startsWith("reject ZYAccountModule.getDevAttrList {\"code\":\"400\""));
    }

    @Test
    public void expiredDeviceIsRefusedAndBadTokenGets203() throws Exception {
        String kh = "kh" + cloud.newId();
        ok("bindDev [\"" + kh + "\", \"12\"]");
        cloud.table("devices").get(kh).getJSONObject("attrs").put("expire_time@zot",
                new JSONObject().put("value", "" + (System.currentTimeMillis() - 60000)).put("time", 1));
        ok("getDevListWithSomeAttrs []");
        String out = call("setDevAttrs [\"" + kh + "\", \"color\", \"red\"]");
        // The write must be refused, and "color" must never reach the cloud record.
        assertTrue(out, out.startsWith("reject") && !cloud.table("devices").get(kh).getJSONObject("attrs").has("color"));
        call("setZotToken [\"bad\"]");
        assertTrue(call("getDevList []").contains("\"code\":\"203\""));
    }

    @Test
    public void categoryTree() throws Exception {
        // Levels 3 and 4 are left null; only the level-2 name "floor" is checked.
        ok("setCategoryLevelTreeCorresponding [\"building\", \"floor\", null, null]");
        has("getCategoryLevelTreeCorresponding []", "\"level2\":\"floor\"");
        ok("addCategoryLevelTreeNode [{\"level\": 1, \"level1\": \"A\"}]");
        ok("addCategoryLevelTreeNode [{\"level\": 2, \"level1\": \"A\", \"level2\": \"F1\"}]");
        // A level-2 node under the missing level-1 "B" must fail with "328".
        assertTrue(call("addCategoryLevelTreeNode [{\"level\": 2, \"level1\": \"B\", \"level2\": \"F1\"}]").contains("328"));
        ok("setCategoryLevelTreeNodeName [2, {\"level1\": \"A\", \"level2\": \"F1\"}, \"F2\"]");
        // After renaming F1 to F2, the generic commandRequest lists only "F2" under A.
        assertEquals("[\"F2\"]", ok("commandRequest [\"getCategoryLevelTreeNodeNames\", {\"level\": 2, \"level1\": \"A\"}]"));
        String kh = "kh" + cloud.newId();
        ok("bindDev [\"" + kh + "\", \"12\"]");
        ok("setDevCategoryLevelRelation [\"" + kh + "\", 3, {\"level1\": \"A\", \"level2\": \"F2\"}]");
        ok("setDevCategoryLevelNodeType [\"" + kh + "\", 1]");
        has("getDevList []", "\"level2\":\"F2\"");
        // Deleting level-1 node A must leave no level-1 names; once the correspondence itself is
        // deleted, reading it fails with "324".
        ok("deletCategoryLevelTreeNode [{\"level\": 1, \"level1\": \"A\"}]");
        assertEquals("[]", ok("commandRequest [\"getCategoryLevelTreeNodeNames\", {\"level\": 1}]"));
        ok("deleteCategoryLevelTreeCorresponding []");
        assertTrue(call("getCategoryLevelTreeCorresponding []").contains("324"));
    }

    @Test
    public void tempSharesAndTriggers() throws Exception {
        String kh = "kh" + cloud.newId();
        ok("bindDev [\"" + kh + "\", \"12\"]");
        // The share id returned here keys the modify and delete calls; deleting the share a second
        // time must fail with "359".
        String share = ok("shareTempUser [\"" + kh + "\", {\"validType\": 1}, \"guest\"]");
        ok("modifyTempUser [\"" + share + "\", {\"validType\": 2}, \"guest2\"]");
        ok("deleteTempUser [\"" + share + "\"]");
        assertTrue(call("deleteTempUser [\"" + share + "\"]").contains("359"));
        cloud.table("triggers").put("t1", new JSONObject().put("triggerId", "t1").put("devTypeId", "12").put("attrName", "alarm"));
        has("getDevTriggerList []", "alarm");
        ok("setDevTriggerSwitch [\"" + kh + "\", \"t1\", true]");
        has("getDevTriggerSwitch [\"" + kh + "\", \"t1\"]", "\"triggerSwitch\":true");
        String t = ok("addDevCustomTrigger [\"" + kh + "\", \"temp\", \">30\", \"60\", true, \"hot\"]");
        ok("modifyDevCustomTrigger [\"" + t + "\", \"" + kh + "\", \"temp\", \">35\", \"60\", true, \"hotter\"]");
        has("getDevCustomTriggerList [\"" + kh + "\"]", ">35");
        ok("deleteDevCustomTrigger [\"" + t + "\"]");
        assertEquals("[]", ok("getDevCustomTriggerList [\"" + kh + "\"]"));
    }

    @Test
    public void scenesTimersLinkagesAndControlTasks() throws Exception {
        String kh = "kh" + cloud.newId();
        ok("bindDev [\"" + kh + "\", \"12\"]");
        // Scene type 0 serves the timed tasks; the type-2 scene made later holds control tasks,
        // and only that one may run startMultiDevControl ("555" for the timed one).
        String timed = ok("addScene [\"night\", 0, \"r\"]");
        ok("modifyScene [\"" + timed + "\", \"night2\", \"r\"]");
        has("getSceneList []", "night2");
        String task = ok("addDevTimedTask [\"" + kh + "\", 1000, \"power\", \"0\", \"135\", \"off\", \"" + timed + "\"]");
        ok("modifyDevTimedTask [\"" + task + "\", \"" + kh + "\", 2000, \"power\", \"0\", \"135\", \"off\", \"" + timed + "\"]");
        // The week string "135" is expected in the task list as ",1,3,5,".
        has("getDevTimedTaskList [\"" + kh + "\"]", ",1,3,5,");
        has("getSceneInfo [\"" + timed + "\"]", task);
        ok("deleteDevTimedTask [\"" + task + "\"]");
        // Deleting a linkage that is already gone must fail with "550".
        String link = ok("addDevLinkage [\"" + kh + "\", \"door\", \"=1\", \"" + kh + "\", \"light\", \"1\", \"0\", \"l\", \"\"]");
        ok("modifyDevLinkage [\"" + link + "\", \"" + kh + "\", \"door\", \"=0\", \"" + kh + "\", \"light\", \"0\", \"0\", \"l\", \"\"]");
        has("getDevLinkageList []", "=0");
        ok("deleteDevLinkage [\"" + link + "\"]");
        assertTrue(call("deleteDevLinkage [\"" + link + "\"]").contains("550"));
        String group = ok("addScene [\"all off\", 2, \"\"]");
        String ct = ok("addDevControlTask [\"" + kh + "\", \"power\", \"0\", 0, \"\", \"" + group + "\"]");
        ok("modifyDevControlTask [\"" + ct + "\", \"" + kh + "\", \"power\", \"1\", 0, \"\", \"" + group + "\"]");
        has("getDevControlTaskList [\"" + group + "\"]", ct);
        has("startMultiDevControl [\"" + group + "\"]", "200");
        // Running the group applies the modified control value "1", as seen in the cloud's power
        // attribute.
        assertEquals("1", cloud.table("devices").get(kh).getJSONObject("attrs").getJSONObject("power").getString("value"));
        assertTrue(call("startMultiDevControl [\"" + timed + "\"]").contains("555"));
        ok("deleteDevControlTask [\"" + ct + "\"]");
        ok("deleteScene [\"" + group + "\"]");
        assertFalse(ok("getSceneList []").contains("all off"));
    }

    @Test
    public void messagesFeedbackAndQRCode() throws Exception {
        // The message has newstime 5000: a list asked from 1000 includes it and one asked from
        // 6000 does not.
        cloud.table("messageTypes").put("1", new JSONObject().put("type_id", 1).put("type_name", "notice").put("language", "en"));
        cloud.table("messages").put("m1", new JSONObject().put("title", "hello").put("content", "c").put("newstime", 5000L)
                .put("start_time", 0).put("expire_time", 0).put("message_type_id", 1).put("timestamp", 1));
        has("getMessageTypeListForLanguage [\"en\"]", "notice");
        has("getMessageListForLanguage [1000, \"12\", \"en\"]", "hello");
        assertFalse(ok("getMessageListForLanguage [6000, \"12\", \"en\"]").contains("hello"));
        ok("userFeedback [\"it works\", \"me@example.com\"]");
        assertTrue(cloud.table("feedback").toString().contains("it works"));
        // The QR code answer is expected to carry this test's user id.
        has("getWechatPublicQRCode []", user);
    }
}
