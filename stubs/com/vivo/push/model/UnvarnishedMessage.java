// Stand-in for vivo push's pass-through message.
package com.vivo.push.model;

import java.util.Map;

public class UnvarnishedMessage {
    /**
     * Nothing here sets tragetContent or targetType, so they stay null and 0.
     */
    String message, tragetContent;
    long msgId;
    int targetType;
    Map<String, String> params;

    public UnvarnishedMessage(long msgId, String message, Map<String, String> params) {
        this.msgId = msgId;
        this.message = message;
        this.params = params;
    }

    public String getMessage() { return message; }

    public long getMsgId() { return msgId; }

    public String getTragetContent() { return tragetContent; }

    public int getTargetType() { return targetType; }

    public Map<String, String> getParams() { return params; }
}
