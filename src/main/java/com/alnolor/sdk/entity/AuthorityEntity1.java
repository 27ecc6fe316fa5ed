/*
 * Type-1 rule: valid while the current time lies within an inclusive timestamp range, written to
 * JSON as "start-end".
 */
package com.alnolor.sdk.entity;

import org.json.JSONObject;

/** Valid from timestamp1 to timestamp2 (seconds, or ms when written with more than 11 digits). */
public class AuthorityEntity1 extends AuthorityEntity {
    private long timestamp1;
    private long timestamp2;

    public AuthorityEntity1() {
        super(1);
    }

    void setTimestamps(long timestamp1, long timestamp2) {
        this.timestamp1 = timestamp1;
        this.timestamp2 = timestamp2;
    }

    public long getTimestamp1() {
        return timestamp1;
    }

    public long getTimestamp2() {
        return timestamp2;
    }

    @Override
    public boolean checkUserAuthorityValid() {
        long now = System.currentTimeMillis();
        // Only timestamp1's digit count picks the unit. For example, 1700000000 has 10 digits, so
        // now is cut to seconds; timestamp2 must use the same unit.
        now = String.valueOf(timestamp1).length() > 11 ? now : now / 1000;
        return timestamp1 <= now && now <= timestamp2;
    }

    @Override
    protected void putTimes(JSONObject j) throws Exception {
        j.put("time", timestamp1 + "-" + timestamp2);
    }
}
