// Stand-in for HMS's downstream message, built from the extras the push service delivers.
package com.huawei.hms.push;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getData() { return bundle.getString("data"); }

    public Map<String, String> getDataOfMap() {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject o = new JSONObject(getData());
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, o.optString(k));
            }
        } catch (Exception ignored) {
        }
        return map;
    }

    public String getFrom() { return bundle.getString("from"); }

    public String getTo() { return bundle.getString("to"); }

    public String getMessageId() { return bundle.getString("message_id"); }

    public long getSentTime() { return bundle.getLong("sent_time"); }

    public String getMessageType() { return bundle.getString("message_type"); }

    public int getTtl() { return bundle.getInt("ttl", 86400); }

    public String getToken() { return bundle.getString("device_token"); }

    public Notification getNotification() {
        return bundle.containsKey("notification_title") || bundle.containsKey("notification_body") ? new Notification() : null;
    }

    @Override
    public String toString() { return "RemoteMessage" + bundle; }

    public class Notification {
        public String getTitle() { return bundle.getString("notification_title"); }

        public String getBody() { return bundle.getString("notification_body"); }
    }
}
