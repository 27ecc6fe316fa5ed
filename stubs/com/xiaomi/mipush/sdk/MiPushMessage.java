// Stand-in for MiPush's message: the fields a pushed message carries.
package com.xiaomi.mipush.sdk;

import java.util.Map;

public class MiPushMessage {
    String title, content, description;
    Map<String, String> extra;

    public String getTitle() { return title; }

    public String getContent() { return content; }

    public String getDescription() { return description; }

    public Map<String, String> getExtra() { return extra; }

    @Override
    public String toString() {
        return "MiPushMessage{title=" + title + ",content=" + content + ",description=" + description + ",extra=" + extra + "}";
    }
}
