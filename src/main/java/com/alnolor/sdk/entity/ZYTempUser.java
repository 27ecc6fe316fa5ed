/*
 * Holds a temporary share's id, a remark and its AuthorityTempEntity. Unlike ZYAuthUser, the
 * authority is stored as given rather than parsed from a string.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class ZYTempUser implements Serializable {
    private String tempShareId;
    private String remark;
    private AuthorityTempEntity authority;
    public String jsonDetail;

    public void setTempShareId(String tempShareId) {
        this.tempShareId = tempShareId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAuthority(AuthorityTempEntity authority) {
        this.authority = authority;
    }
}
