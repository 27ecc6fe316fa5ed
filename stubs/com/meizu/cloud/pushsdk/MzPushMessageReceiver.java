// Stand-in for Flyme push's receiver base: turns the push service's broadcasts (register, tags, notification arrived/clicked) into its callbacks.
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.BasicPushStatus;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import java.util.ArrayList;
import java.util.List;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String method = intent.getStringExtra("method");
        // No broadcast here ever leads to onPushStatus or onSubAliasStatus, which the real
        // receiver calls with switch and alias results.
        if (PushManager.ACTION_MESSAGE.equals(intent.getAction())) {
            MzPushMessage m = new MzPushMessage(intent.getStringExtra("title"), intent.getStringExtra("content"));
            if ("notification_clicked".equals(method)) onNotificationClicked(context, m);
            else onNotificationArrived(context, m);
        } else if ("register".equals(method)) {
            RegisterStatus s = fill(new RegisterStatus(), intent);
            s.pushId = intent.getStringExtra("pushId");
            onRegisterStatus(context, s);
        } else if ("unregister".equals(method)) {
            UnRegisterStatus s = fill(new UnRegisterStatus(), intent);
            s.success = intent.getBooleanExtra("success", false);
            onUnRegisterStatus(context, s);
        } else if ("tags".equals(method)) {
            SubTagsStatus s = fill(new SubTagsStatus(), intent);
            List<String> names = intent.getStringArrayListExtra("tags");
            s.tagList = new ArrayList<>();
            // Tag ids are list positions counted from 1, so a tag's id shifts when an earlier one
            // is dropped; the real service sends its own ids.
            for (int i = 0; names != null && i < names.size(); i++) s.tagList.add(new SubTagsStatus.Tag(i + 1, names.get(i)));
            onSubTagsStatus(context, s);
        }
    }

    private static <T extends BasicPushStatus> T fill(T status, Intent intent) {
        status.code = intent.getStringExtra("code");
        status.message = intent.getStringExtra("message");
        return status;
    }

    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {}

    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {}

    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {}

    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {}

    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {}

    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {}

    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {}
}
