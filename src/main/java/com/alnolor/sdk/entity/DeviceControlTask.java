/*
 * Holds one scene control step: a device keyhash, the attribute name and the value to set, a
 * remark, the owning scene id and an interval. All of it is read and written through plain getters
 * and setters. The public jsonDetail field is set directly and left out of toString.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class DeviceControlTask extends SceneTaskBase implements Serializable {
    private String controlTaskId;
    private String keyhash;
    private String attrName;
    private String attrValue;
    private String remark;
    private String sceneId;
    private int interval;
    /**
     * Set directly by callers; toString does not print it.
     */
    public String jsonDetail;

    public String getAttrName() {
        return attrName;
    }

    public String getAttrValue() {
        return attrValue;
    }

    public String getControlTaskId() {
        return controlTaskId;
    }

    public int getInterval() {
        return interval;
    }

    public String getKeyhash() {
        return keyhash;
    }

    public String getRemark() {
        return remark;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }

    public void setControlTaskId(String controlTaskId) {
        this.controlTaskId = controlTaskId;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setKeyhash(String keyhash) {
        this.keyhash = keyhash;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * Labels the keyhash as dev and the attribute value as attrV in the printed form.
     */
    @Override
    public String toString() {
        return "ControlTask[id=" + controlTaskId + ",dev=" + keyhash + ",attr=" + attrName + ",attrV=" + attrValue + ",remark="
                + remark + ",sceneId=" + sceneId + ",interval=" + interval + "]";
    }
}
