// Stand-in for vivo push's receiver base: turns the push service's broadcasts (regId, pass-through message) into its callbacks.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vivo.push.model.UnvarnishedMessage;

import java.util.HashMap;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        if ("regid".equals(command)) {
            onReceiveRegId(context, intent.getStringExtra("regid"));
        } else if ("message".equals(command)) {
            HashMap<String, String> params = new HashMap<>();
            Bundle b = intent.getBundleExtra("params");
            if (b != null) for (String k : b.keySet()) params.put(k, String.valueOf(b.get(k)));
            onTransmissionMessage(context, new UnvarnishedMessage(intent.getLongExtra("msg_id", 0L), intent.getStringExtra("message"), params));
        }
    }

    public void onReceiveRegId(Context context, String regId) {}

    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {}
}
