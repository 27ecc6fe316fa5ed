// Stand-in for Firebase messaging: a local token and topic subscriptions.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    final LinkedHashSet<String> topics = new LinkedHashSet<>();
    private boolean autoInit;
    private String token;

    public static FirebaseMessaging getInstance() { return instance; }

    public void setAutoInitEnabled(boolean enable) { autoInit = enable; }

    public synchronized Task<String> getToken() {
        if (!autoInit) return new Task<>(null, new IllegalStateException("auto init disabled"));
        if (token == null) token = "fcm:" + UUID.randomUUID().toString().replace("-", "");
        return new Task<>(token, null);
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) return new Task<>(null, new IllegalArgumentException("Invalid topic name: " + topic));
        topics.add(topic);
        return new Task<>(null, null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return new Task<>(null, null);
    }
}
