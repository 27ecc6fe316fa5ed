/*
 * Holds one message-center entry: title, content, type id, and three times (newstime, startTime,
 * expireTime). Only the times have getters.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class MessageCenterMsg implements Serializable {
    private String title;
    private String content;
    private long newstime;
    private long startTime;
    /**
     * Nothing here checks that startTime comes before expireTime. Both are stored as given.
     */
    private long expireTime;
    private int messageTypeId;
    /**
     * Public, and no method here touches it.
     */
    public String jsonDetail;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getNewstime() {
        return newstime;
    }

    public void setNewstime(long newstime) {
        this.newstime = newstime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setMessageTypeId(int messageTypeId) {
        this.messageTypeId = messageTypeId;
    }
}
