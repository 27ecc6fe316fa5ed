/*
 * Holds one authorized user of a device: contact and profile strings, a level, one authority
 * parsed from a string, and a list of held authorities. addAuthority keeps that list free of
 * entries with matching description strings, the same check DeviceInfoEntity uses.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ZYAuthUser implements Serializable {
    private String authUserId;
    private String remark;
    private String email;
    private String phoneNum;
    private String headProtrait;
    private String nickname;
    private int level;
    private AuthorityEntity authority;
    /**
     * Starts empty so addAuthority can iterate it before any setAuthoritys call.
     */
    private ArrayList<AuthorityEntity> authoritys = new ArrayList<AuthorityEntity>();
    public String jsonDetail;

    public void setAuthUserId(String authUserId) {
        this.authUserId = authUserId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setHeadProtrait(String headProtrait) {
        this.headProtrait = headProtrait;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public AuthorityEntity getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        // Hands parsing to AuthorityEntity.initAuthorityJSON. Unlike DeviceInfoEntity, there is no
        // overload that takes an AuthorityEntity directly.
        this.authority = AuthorityEntity.initAuthorityJSON(authority);
    }

    public ArrayList<AuthorityEntity> getAuthoritys() {
        return authoritys;
    }

    public void setAuthoritys(ArrayList<AuthorityEntity> authoritys) {
        this.authoritys = authoritys;
    }

    /** Adds an authority not yet held (same description); false when null or already held. */
    public boolean addAuthority(AuthorityEntity auth, int level) {
        if (auth == null) return false;
        for (AuthorityEntity a : authoritys) {
            // A linear scan, so each add costs one description comparison per authority already
            // held.
            if (a.getJsonStrAuthorityDescription().equals(auth.getJsonStrAuthorityDescription())) return false;
        }
        return authoritys.add(auth);
    }
}
