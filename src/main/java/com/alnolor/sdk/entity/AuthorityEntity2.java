/*
 * Type-2 rule: valid on the listed weekdays within a daily window in seconds, written to JSON as
 * time and week.
 */
package com.alnolor.sdk.entity;

import org.json.JSONObject;

import java.util.Calendar;

/** Valid on the weekdays of weekMode (1 = Monday .. 7), from time1 to time2 (seconds of the day). */
public class AuthorityEntity2 extends AuthorityEntity {
    private final String weekMode;
    private int time1;
    private int time2;

    public AuthorityEntity2(String weekMode) {
        super(2);
        this.weekMode = weekMode == null ? "" : weekMode;
    }

    void setTimes(int time1, int time2) {
        this.time1 = time1;
        this.time2 = time2;
    }

    public int getTime1() {
        return time1;
    }

    public int getTime2() {
        return time2;
    }

    public String getWeekMode() {
        return weekMode;
    }

    @Override
    public boolean checkUserAuthorityValid() {
        Calendar cal = Calendar.getInstance();
        // Calendar counts Sunday as 1, so this gives 0 for Sunday and 1 for Monday, and Sunday is
        // mapped to 7 below. The default time zone applies.
        int week = cal.get(Calendar.DAY_OF_WEEK) - 1;
        int second = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
        // When time2 < time1, the window crosses midnight. For example, 79200-21600 accepts 3600,
        // because 3600 is at most 21600.
        boolean inTime = time2 < time1 ? (second >= time1 || second <= time2) : (time1 <= second && second <= time2);
        // This is a substring test, so weekMode "135" matches Monday, Wednesday and Friday, and an
        // empty weekMode matches no day.
        return weekMode.contains(String.valueOf(week == 0 ? 7 : week)) && inTime;
    }

    @Override
    protected void putTimes(JSONObject j) throws Exception {
        j.put("time", time1 + "-" + time2);
        j.put("week", weekMode);
    }
}
