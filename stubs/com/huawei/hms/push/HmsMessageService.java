// Stand-in for HMS's message service: a start intent from the push service (token, message, delivery) is handed to its callbacks.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle b = intent == null ? null : intent.getExtras();
        if (b != null) {
            String type = b.getString("message_type");
            // Delivery notices always pass a null exception here, so no failed delivery reaches
            // onMessageDelivered as it can in HMS.
            if ("new_token".equals(type)) onNewToken(b.getString("device_token"), b);
            else if ("delivered".equals(type)) onMessageDelivered(b.getString("message_id"), null);
            else onMessageReceived(new RemoteMessage(b));
        }
        return START_NOT_STICKY;
    }

    public void onNewToken(String token, Bundle bundle) {
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageDelivered(String msgId, Exception exception) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
