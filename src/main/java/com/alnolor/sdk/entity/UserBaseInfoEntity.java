/*
 * A serializable user profile: id, phone, nickname, email, avatar field, a public JSON detail
 * string and an identity of type GroupInfoEntity.GroupCreatorType. The six-argument constructor
 * converts an int identity with GroupCreatorType.getType, and getIdentityValue converts it back.
 * The getters and setters copy values without checks.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

/**
 * 组内用户数据基类
 */
public class UserBaseInfoEntity implements Serializable {
    private String userId;//用户id
    /**
     * Public, yet it also has a getter and a setter, so both access paths reach the same value.
     */
    public String jsonDetail;
    private String phoneNum;//用户手机号
    private String nickname;//用户昵称
    private String email;
    private String headProtrait;
    /**
     * Null after the no-arg constructor until setIdentity is called.
     */
    private GroupInfoEntity.GroupCreatorType identity;

    public UserBaseInfoEntity() {
    }

    /**
     * Identity is the second argument and comes as an int; email precedes nickname, and all other
     * arguments are Strings, so a swapped order still compiles.
     */
    public UserBaseInfoEntity(String userId, int identity, String phoneNum, String email, String nickname, String headProtrait) {
        this.userId = userId;
        this.identity = GroupInfoEntity.GroupCreatorType.getType(identity);
        this.phoneNum = phoneNum;
        this.email = email;
        this.nickname = nickname;
        this.headProtrait = headProtrait;
    }

    public String getEmail() {
        return email;
    }

    public String getHeadProtrait() {
        return headProtrait;
    }

    public GroupInfoEntity.GroupCreatorType getIdentity() {
        return identity;
    }

    public int getIdentityValue() {
        // A missing identity is reported as 0, so a user built with the no-arg constructor reports
        // 0.
        if (identity == null) {
            return 0;
        }
        return identity.getType();
    }

    public String getJsonDetail() {
        return jsonDetail;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getUserId() {
        return userId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHeadProtrait(String headProtrait) {
        this.headProtrait = headProtrait;
    }

    public void setIdentity(GroupInfoEntity.GroupCreatorType identity) {
        this.identity = identity;
    }

    public void setJsonDetail(String jsonDetail) {
        this.jsonDetail = jsonDetail;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
