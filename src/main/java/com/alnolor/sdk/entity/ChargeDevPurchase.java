/*
 * Holds one device purchase record as plain fields with getters and setters. There is no logic
 * here, so any parsing or checking happens in the code that fills it.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class ChargeDevPurchase implements Serializable {
    private String keyhash;
    private int chargeMark;
    private long expireTime;
    private String email;
    private String details;
    /**
     * Public, and no method here sets it, unlike the other fields. Whatever fills the object
     * writes it directly.
     */
    public String jsonDetail;

    public String getKeyhash() {
        return keyhash;
    }

    public void setKeyhash(String keyhash) {
        this.keyhash = keyhash;
    }

    public int getChargeMark() {
        return chargeMark;
    }

    public void setChargeMark(int chargeMark) {
        this.chargeMark = chargeMark;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
