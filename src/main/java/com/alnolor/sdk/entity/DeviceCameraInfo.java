/*
 * Holds the details of one camera tied to a device: an id, an access token, a name, current and
 * original passwords, a free-form other field and a type, mostly behind getters and setters.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class DeviceCameraInfo implements Serializable {
    private String cameraId;
    private String accessToken;
    private String devName;
    private String password;
    /**
     * A separate field from password, so setting one leaves the other unchanged.
     */
    private String originalPassword;
    private String other;
    /**
     * Write-only: setType stores it, but no getter returns it.
     */
    private String type;
    /**
     * Public, and no method here reads or writes it.
     */
    public String jsonDetail;

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOriginalPassword() {
        return originalPassword;
    }

    public void setOriginalPassword(String originalPassword) {
        this.originalPassword = originalPassword;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public void setType(String type) {
        this.type = type;
    }
}
