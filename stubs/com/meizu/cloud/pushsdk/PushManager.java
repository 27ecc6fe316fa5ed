// Stand-in for Flyme push's PushManager: registers with a local pushId and keeps subscribed tags, answering through broadcasts to the app's MzPushMessageReceiver.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

public class PushManager {
    public static final String ACTION_MESSAGE = "com.meizu.flyme.push.intent.MESSAGE";
    public static final String ACTION_REGISTER = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";
    private static String pushId;
    private static final LinkedHashSet<String> tags = new LinkedHashSet<>();

    /**
     * Lives only in a static field, so it is null again after the process restarts, whereas the
     * real SDK keeps the pushId stored.
     */
    public static String getPushId(Context context) {
        return pushId;
    }

    public static void register(Context context, String appId, String appKey) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            context.sendBroadcast(status(context, ACTION_REGISTER, "register", "110000", "invalid appId/appKey"));
            return;
        }
        if (pushId == null) pushId = "M" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        context.sendBroadcast(status(context, ACTION_REGISTER, "register", "200", "").putExtra("pushId", pushId));
    }

    public static void unRegister(Context context, String appId, String appKey) {
        boolean had = pushId != null;
        pushId = null;
        tags.clear();
        context.sendBroadcast(status(context, ACTION_REGISTER, "unregister", "200", "").putExtra("success", had));
    }

    /**
     * The appId, appKey and pushId arguments are ignored; only whether register ran here decides
     * the result.
     */
    public static void subScribeTags(Context context, String appId, String appKey, String pushId, String tags) {
        if (PushManager.pushId != null) PushManager.tags.addAll(Arrays.asList(tags.split(",")));
        checkSubScribeTags(context, appId, appKey, pushId);
    }

    public static void unSubScribeTags(Context context, String appId, String appKey, String pushId, String tags) {
        if (PushManager.pushId != null) PushManager.tags.removeAll(Arrays.asList(tags.split(",")));
        checkSubScribeTags(context, appId, appKey, pushId);
    }

    public static void checkSubScribeTags(Context context, String appId, String appKey, String pushId) {
        boolean ok = PushManager.pushId != null;
        context.sendBroadcast(status(context, ACTION_REGISTER, "tags", ok ? "200" : "110002", ok ? "" : "not registered")
                .putStringArrayListExtra("tags", new ArrayList<>(tags)));
    }

    private static Intent status(Context context, String action, String method, String code, String message) {
        return new Intent(action).setPackage(context.getPackageName()).putExtra("method", method).putExtra("code", code).putExtra("message", message);
    }
}
