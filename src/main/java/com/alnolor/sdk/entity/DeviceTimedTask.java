/*
 * Holds one timed task: a device keyhash, an attribute name and value, time and repeat strings, a
 * remark and a scene id. Because it is a SceneTaskBase, it can be added to a DeviceSceneInfo.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class DeviceTimedTask extends SceneTaskBase implements Serializable {
    private String timedTaskId;
    private String keyhash;
    /**
     * time and repeat are kept as raw Strings, and nothing here checks their format.
     */
    private String time;
    private String repeat;
    private String attrName;
    private String attrValue;
    private String remark;
    private String sceneId;
    public String jsonDetail;

    public void setTimedTaskId(String timedTaskId) {
        this.timedTaskId = timedTaskId;
    }

    public void setKeyhash(String keyhash) {
        this.keyhash = keyhash;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }
}
