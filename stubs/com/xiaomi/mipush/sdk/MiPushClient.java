// Stand-in for MiPush's client: registers with a local regId and keeps topics, answering through broadcasts to the app's PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public class MiPushClient {
    public static final String ACTION_RECEIVE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static String regId;
    private static String pendingRegId;
    private static final LinkedHashSet<String> topics = new LinkedHashSet<>();

    public static boolean shouldUseMIUIPush(Context context) {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        if (appId == null || appKey == null) {
            context.sendBroadcast(command(context, "register", 70000001L, null).putExtra("reason", "invalid appId/appKey"));
            return;
        }
        if (pendingRegId == null) pendingRegId = UUID.randomUUID().toString().replace("-", "");
        Logger.log("register " + appId);
        context.sendBroadcast(command(context, "register", 0L, pendingRegId));
    }

    /**
     * Empty here; the real client uses this to resume push after disablePush.
     */
    public static void enablePush(Context context) {
    }

    public static String getRegId(Context context) {
        return regId;
    }

    public static void subscribe(Context context, String topic, String category) {
        if (regId != null) topics.add(topic);
        context.sendBroadcast(command(context, "subscribe-topic", regId != null ? 0L : 70000004L, topic));
    }

    public static void unsubscribe(Context context, String topic, String category) {
        if (regId != null) topics.remove(topic);
        context.sendBroadcast(command(context, "unsubscibe-topic", regId != null ? 0L : 70000004L, topic));
    }

    public static List<String> getAllTopic(Context context) {
        return regId == null ? Collections.<String>emptyList() : new ArrayList<>(topics);
    }

    private static Intent command(Context context, String command, long code, String arg) {
        ArrayList<String> args = new ArrayList<>();
        if (arg != null) args.add(arg);
        return new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()).putExtra("type", "command")
                .putExtra("command", command).putExtra("result_code", code).putStringArrayListExtra("args", args);
    }
}
