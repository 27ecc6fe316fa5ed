/*
 * Holds one trigger rule for a device type and attribute, with push, save and capture flags and a
 * save time. All of it is set through setters, and nothing reads it back.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class DevTrigger implements Serializable {
    private String triggerId;
    /**
     * A String here, while ChargeInfoDev and DeviceInfoEntity keep devTypeId as an int, so values
     * passed between them need converting.
     */
    private String devTypeId;
    private String attrName;
    private boolean push;
    private boolean save;
    private boolean capture;
    private int saveTime;
    private String type;
    private String relatedUserType;
    public String jsonDetail;

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public void setDevTypeId(String devTypeId) {
        this.devTypeId = devTypeId;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public void setSave(boolean save) {
        this.save = save;
    }

    public void setCapture(boolean capture) {
        this.capture = capture;
    }

    public void setSaveTime(int saveTime) {
        this.saveTime = saveTime;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRelatedUserType(String relatedUserType) {
        this.relatedUserType = relatedUserType;
    }
}
