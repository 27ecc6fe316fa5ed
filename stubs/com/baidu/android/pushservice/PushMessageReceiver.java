// Stand-in for Baidu push's receiver base: turns the push service's broadcasts (bind, tag results, messages, notification taps) into its callbacks.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";
    public static final String ACTION_ARRIVED = "com.baidu.android.pushservice.action.notification.ARRIVED";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String req = intent.getStringExtra("request_id");
        int error = intent.getIntExtra("error_msg", 0);
        if (ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent.getStringExtra("message"), intent.getStringExtra("custom_content"), intent.getIntExtra("notify_id", 0), 0);
        } else if (ACTION_CLICK.equals(action)) {
            onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"), intent.getStringExtra("custom_content"));
        } else if (ACTION_ARRIVED.equals(action)) {
            onNotificationArrived(context, intent.getStringExtra("title"), intent.getStringExtra("description"), intent.getStringExtra("custom_content"));
        } else if (PushManager.ACTION_RECEIVE.equals(action)) {
            String method = intent.getStringExtra("method");
            if ("method_bind".equals(method)) {
                onBind(context, error, intent.getStringExtra("app_id"), intent.getStringExtra("user_id"), intent.getStringExtra("channel_id"), req);
            } else if ("method_unbind".equals(method)) {
                onUnbind(context, error, req);
            } else if ("method_set_tags".equals(method)) {
                onSetTags(context, error, intent.getStringArrayListExtra("success_tags"), intent.getStringArrayListExtra("fail_tags"), req);
            } else if ("method_del_tags".equals(method)) {
                onDelTags(context, error, intent.getStringArrayListExtra("success_tags"), intent.getStringArrayListExtra("fail_tags"), req);
            } else if ("method_listtags".equals(method)) {
                onListTags(context, error, intent.getStringArrayListExtra("tags"), req);
            }
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString, int notifyId, int source);

    public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description, String customContentString);
}
