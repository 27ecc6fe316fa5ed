/*
 * Serializable record of one device in a group, identified by keyhash and carrying a type id,
 * name, online flag and two timestamps. There is no no-argument constructor, so every instance is
 * built with all six values at once; the setters can change them afterwards. The device's raw JSON
 * is held in the public jsonDetail field, which is assigned directly and not printed.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class GroupMemberDevEntity implements Serializable {

    private String keyhash;
    private int devTypeId;
    private String devName;
    private boolean online;
    private long registTime;
    private long expireTime;
    /**
     * The only field the constructor does not set; it stays null until a caller assigns it.
     */
    public String jsonDetail;//设备信息的json数据

    /**
     * The sole constructor, so callers must supply every value, including the two long timestamps,
     * in this fixed order.
     */
    public GroupMemberDevEntity(String keyhash, int devTypeId, String devName, boolean online, long registTime, long expireTime) {
        this.keyhash = keyhash;
        this.devTypeId = devTypeId;
        this.devName = devName;
        this.online = online;
        this.registTime = registTime;
        this.expireTime = expireTime;
    }

    public String getDevName() {
        return devName;
    }

    public int getDevTypeId() {
        return devTypeId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getKeyhash() {
        return keyhash;
    }

    public long getRegistTime() {
        return registTime;
    }

    public boolean isOnline() {
        return online;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public void setDevTypeId(int devTypeId) {
        this.devTypeId = devTypeId;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setKeyhash(String keyhash) {
        this.keyhash = keyhash;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setRegistTime(long registTime) {
        this.registTime = registTime;
    }

    /**
     * Prints the six constructor-set fields but omits jsonDetail.
     */
    public String toString() {
        return "GroupMemberDevEntity{" +
                "keyhash='" + keyhash + '\'' +
                ", devTypeId=" + devTypeId +
                ", devName='" + devName + '\'' +
                ", online=" + online +
                ", registTime=" + registTime +
                ", expireTime=" + expireTime +
                '}';
    }
}
