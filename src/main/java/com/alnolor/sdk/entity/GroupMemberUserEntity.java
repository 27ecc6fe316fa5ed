/*
 * Holds one group member's profile as a serializable data carrier: user id, phone, nickname,
 * email, avatar field and two role flags for creator and leader. Values enter through the
 * five-argument constructor or the setters and leave through the getters and toString, with no
 * checks and no derived state.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class GroupMemberUserEntity implements Serializable {
    private String userId;
    /**
     * Public and without accessors, so callers read and write it directly; toString leaves it out.
     */
    public String jsonDetail;
    private String phoneNum;
    private String nickname;
    private String email;
    private String headProtrait;
    /**
     * Both role flags start false, and no constructor sets them, so only setCreator and setLeader
     * can raise them.
     */
    private boolean isCreator;
    private boolean isLeader;

    public GroupMemberUserEntity() {
    }

    /**
     * All five arguments are Strings, and email comes before nickname here while the fields list
     * them the other way round, so a swapped call still compiles.
     */
    public GroupMemberUserEntity(String userId, String phoneNum, String email, String nickname, String headProtrait) {
        this.userId = userId;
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

    public String getNickname() {
        return nickname;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isCreator() {
        return isCreator;
    }

    public boolean isLeader() {
        return isLeader;
    }

    public void setCreator(boolean creator) {
        this.isCreator = creator;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHeadProtrait(String headProtrait) {
        this.headProtrait = headProtrait;
    }

    public void setLeader(boolean leader) {
        this.isLeader = leader;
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

    @Override
    public String toString() {
        // Shows every field except jsonDetail.
        return "GroupMemberUserEntity{" +
                "userId='" + userId + '\'' +
                ", phoneNum='" + phoneNum + '\'' +
                ", nickname='" + nickname + '\'' +
                ", email='" + email + '\'' +
                ", headProtrait='" + headProtrait + '\'' +
                ", isCreator=" + isCreator +
                ", isLeader=" + isLeader +
                '}';
    }
}
