// Stand-in for Baidu push's PushManager: binds with a local channel id and keeps tags, answering through broadcasts to the app's PushMessageReceiver.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PushManager {
    static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    private static String channelId;
    private static boolean enabled;
    private static final LinkedHashSet<String> tags = new LinkedHashSet<>();
    static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<>();

    public static void startWork(Context context, int loginType, String apiKey) {
        Intent intent = result(context, "method_bind", apiKey == null || apiKey.isEmpty() ? 30602 : 0);
        if (apiKey != null && !apiKey.isEmpty()) {
            // The channel id is a random local number, kept across later binds, whereas Baidu's
            // real service gets it from its push server.
            if (channelId == null) channelId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
            enabled = true;
            intent.putExtra("app_id", apiKey).putExtra("user_id", "u" + Math.abs(apiKey.hashCode())).putExtra("channel_id", channelId);
        }
        context.sendBroadcast(intent);
    }

    public static void resumeWork(Context context) {
        if (channelId != null) enabled = true;
    }

    public static void stopWork(Context context) {
        enabled = false;
        context.sendBroadcast(result(context, "method_unbind", 0));
    }

    public static boolean isPushEnabled(Context context) {
        return enabled;
    }

    public static void setTags(Context context, List<String> list) {
        // Tags are kept only in this static set rather than on a push server, and they change only
        // while push is enabled.
        if (enabled) tags.addAll(list);
        context.sendBroadcast(tagResult(context, "method_set_tags", list));
    }

    public static void delTags(Context context, List<String> list) {
        if (enabled) tags.removeAll(list);
        context.sendBroadcast(tagResult(context, "method_del_tags", list));
    }

    public static void listTags(Context context) {
        context.sendBroadcast(result(context, "method_listtags", enabled ? 0 : 10101).putStringArrayListExtra("tags", new ArrayList<>(tags)));
    }

    public static void setNotificationBuilder(Context context, int id, BasicPushNotificationBuilder builder) {
        builders.put(id, builder);
    }

    private static Intent tagResult(Context context, String method, List<String> list) {
        ArrayList<String> none = new ArrayList<>();
        return result(context, method, enabled ? 0 : 10101).putStringArrayListExtra("success_tags", enabled ? new ArrayList<>(list) : none)
                .putStringArrayListExtra("fail_tags", enabled ? none : new ArrayList<>(list));
    }

    private static Intent result(Context context, String method, int error) {
        return new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()).putExtra("method", method)
                .putExtra("error_msg", error).putExtra("request_id", UUID.randomUUID().toString());
    }
}
