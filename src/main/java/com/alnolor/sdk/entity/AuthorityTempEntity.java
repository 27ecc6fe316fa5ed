/*
 * Holds a flat share-rule record with one timestamp range. It is parsed from JSON in a constructor
 * and written back with getJsonStrAuthorityDescription. Unlike AuthorityEntity, it has no
 * subclasses and no validity check, exposes a setter for every field, and always writes the time
 * range.
 */
package com.alnolor.sdk.entity;

import org.json.JSONObject;

import java.io.Serializable;

public class AuthorityTempEntity implements Serializable {
    private int validType;
    private long shareTime;
    private long controlTime;
    private long timestamp1;
    private long timestamp2;

    public AuthorityTempEntity(int validType) {
        this.validType = validType;
    }

    /** Reads {"type":t,"time":"start-end","shareTime":s,"controlTime":s}; unreadable text leaves type 0. */
    public AuthorityTempEntity(String json) {
        try {
            JSONObject j = new JSONObject(json);
            validType = j.optInt("type");
            shareTime = j.optLong("shareTime");
            controlTime = j.optLong("controlTime");
            // A missing time splits to one empty part, so both timestamps stay 0.
            String[] time = j.optString("time").split("-");
            if (time.length >= 2) {
                timestamp1 = Long.parseLong(time[0].trim());
                timestamp2 = Long.parseLong(time[1].trim());
            }
        } catch (Exception e) {
        }
    }

    public int getValidType() {
        return validType;
    }

    public void setValidType(int validType) {
        this.validType = validType;
    }

    public long getShareTime() {
        return shareTime;
    }

    public void setShareTime(long shareTime) {
        this.shareTime = shareTime;
    }

    public long getControlTime() {
        return controlTime;
    }

    public void setControlTime(long controlTime) {
        this.controlTime = controlTime;
    }

    public long getTimestamp1() {
        return timestamp1;
    }

    public void setTimestamp1(long timestamp1) {
        this.timestamp1 = timestamp1;
    }

    public long getTimestamp2() {
        return timestamp2;
    }

    public void setTimestamp2(long timestamp2) {
        this.timestamp2 = timestamp2;
    }

    public String getJsonStrAuthorityDescription() {
        JSONObject j = new JSONObject();
        try {
            j.put("type", String.valueOf(validType));
            // The range is written even when both ends are 0, giving "0-0". The counts below, by
            // contrast, are dropped when they are not positive.
            j.put("time", timestamp1 + "-" + timestamp2);
            if (shareTime > 0) j.put("shareTime", String.valueOf(shareTime));
            if (controlTime > 0) j.put("controlTime", String.valueOf(controlTime));
        } catch (Exception e) {
        }
        return j.toString();
    }
}
