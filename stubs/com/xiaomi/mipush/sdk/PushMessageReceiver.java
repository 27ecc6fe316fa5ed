// Stand-in for MiPush's receiver base: turns the push service's broadcasts (command results, pass-through, arrived, clicked) into its callbacks.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        if ("command".equals(type)) {
            MiPushCommandMessage m = new MiPushCommandMessage();
            m.command = intent.getStringExtra("command");
            m.resultCode = intent.getLongExtra("result_code", 0L);
            m.arguments = intent.getStringArrayListExtra("args");
            m.reason = intent.getStringExtra("reason");
            if ("register".equals(m.command)) {
                // regId is stored only when the app's own receiver handles this broadcast, so with
                // no receiver declared getRegId stays null; the real SDK keeps the regId itself.
                if (m.resultCode == 0L) MiPushClient.regId = m.arguments.get(0);
                onReceiveRegisterResult(context, m);
            }
            onCommandResult(context, m);
            return;
        }
        MiPushMessage m = new MiPushMessage();
        m.title = intent.getStringExtra("title");
        m.content = intent.getStringExtra("content");
        m.description = intent.getStringExtra("description");
        Bundle extra = intent.getBundleExtra("extra");
        if (extra != null) {
            m.extra = new HashMap<>();
            for (String k : extra.keySet()) m.extra.put(k, String.valueOf(extra.get(k)));
        }
        if ("pass_through".equals(type)) onReceivePassThroughMessage(context, m);
        else if ("arrived".equals(type)) onNotificationMessageArrived(context, m);
        else if ("clicked".equals(type)) onNotificationMessageClicked(context, m);
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {}

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {}

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {}

    public void onCommandResult(Context context, MiPushCommandMessage message) {}

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {}
}
