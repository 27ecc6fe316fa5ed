/*
 * Holds a share's validity rule, parsed from a small JSON text and written back to one.
 * initAuthorityJSON picks the class from the type field: 1 gives a timestamp range, 2 gives a
 * weekly time window, and anything else gives this base class, which is valid only for type 0.
 * Subclasses add their fields to the JSON through the putTimes hook.
 * getJsonStrAuthorityDescription calls that hook between writing the type and writing the two time
 * counts.
 */
package com.alnolor.sdk.entity;

import org.json.JSONObject;

import java.io.Serializable;

public class AuthorityEntity implements Serializable {
    private int validType;
    private long shareTime;
    private long controlTime;
    public String devGroupId;
    public String userGroupId;

    public AuthorityEntity(int validType) {
        this.validType = validType;
    }

    /**
     * Reads {"type":"0|1|2","time":"start-end","week":"1..7","shareTime":s,"controlTime":s}; null for blank or invalid text.
     */
    public static AuthorityEntity initAuthorityJSON(String json) {
        if (json == null || json.trim().length() == 0) return null;
        try {
            JSONObject j = new JSONObject(json);
            // optInt also accepts the type written as a string such as "1", and gives 0 when the
            // key is missing.
            int type = j.optInt("type");
            // A missing time gives an empty string and a one-element array, so the range is
            // skipped and stays 0-0. A non-numeric part throws, and the whole parse then returns
            // null.
            String[] time = j.optString("time").split("-");
            AuthorityEntity auth;
            if (type == 1) {
                AuthorityEntity1 a1 = new AuthorityEntity1();
                if (time.length >= 2) a1.setTimestamps(Long.parseLong(time[0].trim()), Long.parseLong(time[1].trim()));
                auth = a1;
            } else if (type == 2) {
                AuthorityEntity2 a2 = new AuthorityEntity2(j.optString("week"));
                if (time.length >= 2) a2.setTimes(Integer.parseInt(time[0].trim()), Integer.parseInt(time[1].trim()));
                auth = a2;
            } else {
                auth = new AuthorityEntity(type);
            }
            auth.shareTime = j.optLong("shareTime");
            auth.controlTime = j.optLong("controlTime");
            return auth;
        } catch (Exception e) {
            return null;
        }
    }

    public int getValidType() {
        return validType;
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

    public boolean checkUserAuthorityValid() {
        return validType == 0;
    }

    protected void putTimes(JSONObject j) throws Exception {
    }

    public String getJsonStrAuthorityDescription() {
        JSONObject j = new JSONObject();
        try {
            j.put("type", String.valueOf(validType));
            putTimes(j);
            // Zero or negative counts are left out, and they read back as 0 through optLong.
            if (shareTime > 0) j.put("shareTime", String.valueOf(shareTime));
            if (controlTime > 0) j.put("controlTime", String.valueOf(controlTime));
        } catch (Exception e) {
        }
        return j.toString();
    }

    @Override
    public String toString() {
        return getJsonStrAuthorityDescription();
    }
}
