/*
 * Holds one device log entry: content, type, timestamp, capture, and the attribute name and value
 * involved, all set only through setters.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class DeviceLogEntity implements Serializable {
    private String content;
    private String type;
    /**
     * The only numeric field. capture and attrValue stay as Strings holding whatever text the
     * source gave, with no parsing here.
     */
    private long timestamp;
    private String capture;
    private String attrName;
    private String attrValue;
    public String jsonDetail;

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCapture(String capture) {
        this.capture = capture;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }
}
