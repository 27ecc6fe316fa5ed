/*
 * Holds a login made through Facebook: the app token, the Facebook token and OAuth user id, the
 * user id and last-login details. It mirrors ZYUserToken but has no refresh token.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class ZYUserTokenFacebook implements Serializable {
    private String token;
    /**
     * Separate from token, so setting one leaves the other as it was and both can be held at once.
     */
    private String facebookToken;
    private String facebookOauthUserId;
    private String userId;
    /**
     * A long, matching ZYUserToken rather than the String used in ZYUser.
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

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public String getFacebookOauthUserId() {
        return facebookOauthUserId;
    }

    public void setFacebookOauthUserId(String facebookOauthUserId) {
        this.facebookOauthUserId = facebookOauthUserId;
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
