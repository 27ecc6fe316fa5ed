// Stand-in for Firebase's message, built from the extras the messaging service delivers.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public Notification getNotification() {
        return bundle.containsKey("gcm.n.title") || bundle.containsKey("gcm.n.body") ? new Notification() : null;
    }

    public String getMessageType() { return bundle.getString("message_type"); }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String k : bundle.keySet()) if (!k.startsWith("gcm.") && !k.equals("message_type")) data.put(k, String.valueOf(bundle.get(k)));
        return data;
    }

    public class Notification {
        public String getTitle() { return bundle.getString("gcm.n.title"); }

        public String getBody() { return bundle.getString("gcm.n.body"); }

        public String getChannelId() { return bundle.getString("gcm.n.android_channel_id"); }
    }
}
