/*
 * Holds one user-defined trigger on a device attribute: the device keyhash, attribute name,
 * condition and time-limit strings, an on/off status and a remark.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class DevCustomerTrigger implements Serializable {
    private String triggerId;
    private String keyhash;
    private String attrName;
    private String condition;
    private String timelimit;
    /**
     * A primitive boolean, so it is false until setStatus is called and can never be null.
     */
    private boolean status;
    private String remark;
    public String jsonDetail;

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public void setKeyhash(String keyhash) {
        this.keyhash = keyhash;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setTimelimit(String timelimit) {
        this.timelimit = timelimit;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
