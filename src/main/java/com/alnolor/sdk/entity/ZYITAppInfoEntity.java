/*
 * Holds one application's settings: two names, an id and secret, a server address, a center id,
 * two flags and a numeric code. An instance can be filled from a JSON object, from four values
 * through the second constructor, or by setters that each return the instance so calls can be
 * chained. The code field alone decides what isZYServer reports.
 */
package com.alnolor.sdk.entity;

import org.json.JSONObject;

/**
 * 应用信息
 */
public class ZYITAppInfoEntity {
    private String fyName, name, appId, appSecret, serverAddress;
    private int centerId;
    private boolean isUserSys, status;
    /**
     * 0 或 1 表示 ZY 服务器
     */
    private int code;

    public ZYITAppInfoEntity() {
    }

    /**
     * Sets only fyName, code, appId and appSecret. name and serverAddress stay null, centerId
     * stays 0 and both flags stay false.
     */
    public ZYITAppInfoEntity(String fyName, int code, String appId, String appSecret) {
        setFyName(fyName);
        setCode(code);
        setAppId(appId);
        setAppSecret(appSecret);
    }

    /**
     * Maps JSON keys to fields: appId comes from "id" and serverAddress from "ipAddr". The opt
     * getters turn a missing key into an empty string, false or 0. A null object leaves every
     * field at its Java default, so the strings stay null.
     */
    public ZYITAppInfoEntity(JSONObject object) {
        if (object == null) return;
        fyName = object.optString("fyName");
        name = object.optString("name");
        appId = object.optString("id");
        appSecret = object.optString("appSecret");
        serverAddress = object.optString("ipAddr");
        status = object.optBoolean("status");
        isUserSys = object.optBoolean("isUserSys");
        centerId = object.optInt("centerId");
        // If "code" is absent it becomes 0, so isZYServer then returns true.
        code = object.optInt("code");
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public int getCenterId() {
        return centerId;
    }

    public int getCode() {
        return code;
    }

    public String getFyName() {
        return fyName;
    }

    public String getName() {
        return name;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public boolean isStatus() {
        return status;
    }

    public boolean isUserSys() {
        return isUserSys;
    }

    /**
     * True for code 0 or 1 only. For example, code 2 or -1 returns false.
     */
    public boolean isZYServer() {
        return code == 1 || code == 0;
    }

    /**
     * Returning this lets calls chain, as in new ZYITAppInfoEntity().setAppId(a).setName(n).
     */
    public ZYITAppInfoEntity setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public ZYITAppInfoEntity setAppSecret(String appSecret) {
        this.appSecret = appSecret;
        return this;
    }

    public ZYITAppInfoEntity setCenterId(int centerId) {
        this.centerId = centerId;
        return this;
    }

    public ZYITAppInfoEntity setCode(int code) {
        this.code = code;
        return this;
    }

    public ZYITAppInfoEntity setFyName(String fyName) {
        this.fyName = fyName;
        return this;
    }

    public ZYITAppInfoEntity setName(String name) {
        this.name = name;
        return this;
    }

    public ZYITAppInfoEntity setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        return this;
    }

    public ZYITAppInfoEntity setStatus(boolean status) {
        this.status = status;
        return this;
    }

    public ZYITAppInfoEntity setUserSys(boolean userSys) {
        isUserSys = userSys;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field, including appSecret, under the label AppInfoEntity rather than the
        // class name.
        return "AppInfoEntity{" +
                "fyName='" + fyName + '\'' +
                ", name='" + name + '\'' +
                ", appId='" + appId + '\'' +
                ", appSecret='" + appSecret + '\'' +
                ", serverAddress='" + serverAddress + '\'' +
                ", status=" + status +
                ", isUserSys=" + isUserSys +
                ", centerId=" + centerId +
                ", code=" + code +
                '}';
    }
}
