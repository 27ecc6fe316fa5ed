/*
 * Holds two device-attribute groups plus a time limit, scene id and remark. Because it is a
 * SceneTaskBase, it can go into a DeviceSceneInfo task list.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class DeviceLinkage extends SceneTaskBase implements Serializable {
    private String linkageId;
    private String keyhash;
    private String attrName;
    private String condition;
    /**
     * keyhash2, attrName2 and attrValue2 form a second group next to keyhash, attrName and
     * condition. The first group has a condition but no value, and the second has a value but no
     * condition.
     */
    private String keyhash2;
    private String attrName2;
    private String attrValue2;
    private String timelimit;
    private String sceneId;
    private String remark;
    public String jsonDetail;

    public void setLinkageId(String linkageId) {
        this.linkageId = linkageId;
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

    public void setKeyhash2(String keyhash2) {
        this.keyhash2 = keyhash2;
    }

    public void setAttrName2(String attrName2) {
        this.attrName2 = attrName2;
    }

    public void setAttrValue2(String attrValue2) {
        this.attrValue2 = attrValue2;
    }

    public void setTimelimit(String timelimit) {
        this.timelimit = timelimit;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
