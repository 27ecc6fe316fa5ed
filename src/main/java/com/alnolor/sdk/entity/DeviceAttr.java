/*
 * Holds one named device attribute value with its timestamp. DeviceInfoEntity keys these by name
 * in its attrs map and reads them through getValue.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class DeviceAttr implements Serializable {
    private String name;
    private String value;
    private long timestamp;
    private boolean globalAttr;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Sets the globalAttr flag. No method in the class reads it.
     */
    public void isGlobalAttr(boolean globalAttr) {
        this.globalAttr = globalAttr;
    }
}
