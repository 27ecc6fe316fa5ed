// Stand-in for HMS messaging: push switch and topic subscriptions kept locally.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;

import java.util.LinkedHashSet;

public class HmsMessaging {
    private static HmsMessaging instance;
    final LinkedHashSet<String> topics = new LinkedHashSet<>();
    boolean autoInit, pushOn;

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) instance = new HmsMessaging();
        return instance;
    }

    public void setAutoInitEnabled(boolean enable) { autoInit = enable; }

    /**
     * Only sets a local flag and returns a finished Task; HMS asks the push service and completes
     * its Task later.
     */
    public Task<Void> turnOnPush() {
        pushOn = true;
        return new Task<>(null, null);
    }

    public Task<Void> turnOffPush() {
        pushOn = false;
        return new Task<>(null, null);
    }

    public Task<Void> subscribe(String topic) {
        if (!valid(topic)) return new Task<>(null, new Exception("907135000: topic invalid"));
        topics.add(topic);
        return new Task<>(null, null);
    }

    public Task<Void> unsubscribe(String topic) {
        if (!valid(topic)) return new Task<>(null, new Exception("907135000: topic invalid"));
        topics.remove(topic);
        return new Task<>(null, null);
    }

    private static boolean valid(String topic) {
        return topic != null && topic.matches("[\\u4e00-\\u9fa5\\w\\-_.~%]{1,900}");
    }
}
