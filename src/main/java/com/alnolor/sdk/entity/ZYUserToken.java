/*
 * Holds the result of a login: an access token, a refresh token, the user id and last-login
 * details. Only the two tokens and the user id have getters.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class ZYUserToken implements Serializable {
    private String token;
    private String refreshToken;
    private String userId;
    /**
     * A long here, while ZYUser keeps lastLoginTime as a String, so moving it between the two
     * needs a conversion.
     */
    private long lastLoginTime;
    private String lastLoginWay;
    private String lastLoginPhoneType;
    public String jsonDetail;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setLastLoginWay(String lastLoginWay) {
        this.lastLoginWay = lastLoginWay;
    }

    public void setLastLoginPhoneType(String lastLoginPhoneType) {
        this.lastLoginPhoneType = lastLoginPhoneType;
    }
}
