/*
 * Holds a user's account profile and settings: contact details, display options, push and login
 * records, and four notification switches, all filled through setters. Only getUserId reads a
 * field back. Most settings, lastLoginTime and fontSize included, are Strings, while ZYUserToken
 * stores lastLoginTime as a long.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class ZYUser implements Serializable {
    private String userId;
    private String phoneNum;
    private String email;
    private String nickname;
    private String headProtrait;
    private String personalInfo;
    private String noDisturbTime;
    private String channelId;
    private String ring;
    private String language;
    /**
     * A String, not a PhonePushEnum, so it accepts any text. Passing PhonePushEnum.getValue()
     * keeps it to one of the two defined codes.
     */
    private String phonePush;
    private String wechatOauthOpenid;
    private String wechatPublicOpenid;
    private String lastLoginWay;
    private String lastLoginPhoneType;
    /**
     * Stored as text. Nothing converts it, so its format is whatever the caller passes.
     */
    private String lastLoginTime;
    private String fontSize;
    private String smsRemain;
    /**
     * The four switches are primitives, so they default to false and can't be null, unlike the
     * String settings above.
     */
    private boolean pushSwitch;
    private boolean msgSwitch;
    private boolean emailSwitch;
    private boolean wechatSwitch;
    /**
     * Public, and no setter touches it.
     */
    public String jsonDetail;

    /**
     * Each constant carries a fixed string that getValue returns, "android_0" or "android_1".
     * name() would give the constant's name instead, which is different text.
     */
    public enum PhonePushEnum {
        BaiDuCloud("android_0"), GCM("android_1");
        private final String value;
        PhonePushEnum(String value) { this.value = value; }
        public String getValue() { return value; }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setHeadProtrait(String headProtrait) {
        this.headProtrait = headProtrait;
    }

    public void setPersonalInfo(String personalInfo) {
        this.personalInfo = personalInfo;
    }

    public void setNoDisturbTime(String noDisturbTime) {
        this.noDisturbTime = noDisturbTime;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setRing(String ring) {
        this.ring = ring;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPhonePush(String phonePush) {
        this.phonePush = phonePush;
    }

    public void setWechatOauthOpenid(String wechatOauthOpenid) {
        this.wechatOauthOpenid = wechatOauthOpenid;
    }

    public void setWechatPublicOpenid(String wechatPublicOpenid) {
        this.wechatPublicOpenid = wechatPublicOpenid;
    }

    public void setLastLoginWay(String lastLoginWay) {
        this.lastLoginWay = lastLoginWay;
    }

    public void setLastLoginPhoneType(String lastLoginPhoneType) {
        this.lastLoginPhoneType = lastLoginPhoneType;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public void setSmsRemain(String smsRemain) {
        this.smsRemain = smsRemain;
    }

    public void setPushSwitch(boolean pushSwitch) {
        this.pushSwitch = pushSwitch;
    }

    public void setMsgSwitch(boolean msgSwitch) {
        this.msgSwitch = msgSwitch;
    }

    public void setEmailSwitch(boolean emailSwitch) {
        this.emailSwitch = emailSwitch;
    }

    public void setWechatSwitch(boolean wechatSwitch) {
        this.wechatSwitch = wechatSwitch;
    }
}
