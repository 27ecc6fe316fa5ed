// Stand-in for Flyme push's notification message.
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private final String title, content;

    public MzPushMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() { return title; }

    public String getContent() { return content; }

    @Override
    public String toString() {
        return "MzPushMessage{title=" + title + ",content=" + content + "}";
    }
}
