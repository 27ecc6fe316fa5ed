/*
 * Groups a scene's id, name, remark, timestamp and type with a list of tasks. The list may mix
 * DeviceLinkage and DeviceTimedTask, since both extend SceneTaskBase.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceSceneInfo implements Serializable {
    private String sceneId;
    private String name;
    private String remark;
    private long timestamp;
    private int type;
    private final List<SceneTaskBase> tasks = new ArrayList<SceneTaskBase>();
    public String jsonDetail;

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void addTasks(List<SceneTaskBase> tasks) {
        // Appends in order and keeps duplicates, and the final list can only grow. A null argument
        // makes addAll throw.
        this.tasks.addAll(tasks);
    }
}
