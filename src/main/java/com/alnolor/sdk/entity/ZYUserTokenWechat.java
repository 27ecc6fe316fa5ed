/*
 * Holds a user's session data: the user token and id, how and when the previous login happened,
 * and the WeChat access token, refresh token and OAuth open id. Every private field is set and
 * read through plain getters and setters. The class is Serializable, so an instance can be written
 * out with Java serialization.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

/**
 * 用户信息
 */
public class ZYUserTokenWechat implements Serializable {
	/** 用户token */
	private String token;
	/**
	 * toString shows only this field and token.
	 */
	private String userId;
	/** 上一次登录的手机类型 */
	private String lastLoginPhoneType;
	/** 上一次登录的时间 */
	private long lastLoginTime;
	/** 上一次登录的方式 */
	private String lastLoginWay;
	/** 微信token */
	private String wechatToken;
	/** 微信刷新token */
	private String wechatRefreshToken;
	/** oauthOpenId */
	private String wechatOauthOpenId;

	/**
	 * Public and assigned directly, since no setter or constructor here fills it. Java
	 * serialization writes it along with the private fields.
	 */
	public String jsonDetail;

	public String getLastLoginPhoneType() {
		return lastLoginPhoneType;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public String getLastLoginWay() {
		return lastLoginWay;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public String getWechatOauthOpenId() {
		return wechatOauthOpenId;
	}

	public String getWechatRefreshToken() {
		return wechatRefreshToken;
	}

	public String getWechatToken() {
		return wechatToken;
	}

	public void setLastLoginPhoneType(String lastLoginPhoneType) {
		this.lastLoginPhoneType = lastLoginPhoneType;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public void setLastLoginWay(String lastLoginWay) {
		this.lastLoginWay = lastLoginWay;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setWechatOauthOpenId(String wechatOauthOpenId) {
		this.wechatOauthOpenId = wechatOauthOpenId;
	}

	public void setWechatRefreshToken(String wechatRefreshToken) {
		this.wechatRefreshToken = wechatRefreshToken;
	}

	public void setWechatToken(String wechatToken) {
		this.wechatToken = wechatToken;
	}

	@Override
	public String toString() {
		// Leaves out the login history, the WeChat values and jsonDetail. It labels the class
		// ZYUserToken and the token userToken.
		return "ZYUserToken [userId=" + userId + ", userToken=" + token + "]";
	}

}
