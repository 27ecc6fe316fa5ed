/*
 * Converts between epoch milliseconds and formatted date strings in named time zones, builds the
 * phone's current "GMT±hh:mm" offset label, and classifies a timestamp string as today or
 * yesterday relative to the current date in a device zone. Zone IDs go to TimeZone.getTimeZone,
 * which falls back to GMT for an ID it does not recognise. compareTime relies on getDevZoneTime,
 * which relies on getTimeForZoneToZone and getCurrentTimeZone, so the "yyyy-MM-dd HH:mm:ss"
 * pattern they share must stay identical for the parse in compareTime to succeed. Every method is
 * static and builds its own SimpleDateFormat per call.
 */
package com.garvira.zyit;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AboutTime {

    public static String getFormatTime(long currTime, String dateZone) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(dateZone));
        return simpleDateFormat.format(new Date(currTime));
    }

    /**
     * The zone is the phone's fixed offset at call time, taken from getCurrentTimeZone, not a zone
     * ID, so instants on the other side of a DST change are still shown with today's offset.
     */
    public static String getFormatTimeFromPatternByTimestamp(long currTime, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(getCurrentTimeZone()));
        return simpleDateFormat.format(new Date(currTime));
    }

    public static long getTimeLong(String formatedTime, String dateZone) {
        return getTimeLongFromPattern("yyyy-MM-dd HH:mm:ss", formatedTime, dateZone);
    }

    public static long getTimeLongFromPattern(String regPattern, String formatedTime, String dateZone) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(regPattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(dateZone));
        // If parsing fails, the ParseException is swallowed and Date(0) stays, so the caller gets
        // 0 rather than an error and cannot tell it from a real parse of the epoch.
        Date normalData = new Date(0);
        try {
            normalData = simpleDateFormat.parse(formatedTime);
        } catch (ParseException e) {

        }
        return normalData.getTime();
    }

    /**
     * Returns "today" or "Yesterday" when the MM-dd part of oldTime matches today or yesterday in
     * devZone, otherwise oldTime; the year is never compared, so the same month and day in another
     * year also match.
     */
    public static String compareTime(String devZone, String oldTime, Context context) {
        try {
            if (TextUtils.isEmpty(oldTime) || !oldTime.contains(":") || !oldTime.contains("-") || !oldTime.contains(" "))
                return oldTime;

            // Accepted shapes are yy-MM-dd HH:mm:ss (17 chars) or yyyy-MM-dd HH:mm:ss (19 chars);
            // any other length is returned unchanged.
            if (oldTime.length() != 17) {
                if (oldTime.length() == 19) {//19位的格式去掉前两位，按17位格式处理
                    // Dropping the century puts MM-dd at index 3 to 7 in both shapes; every later
                    // return gives back this shortened string, not the argument as passed.
                    oldTime = oldTime.substring(2);
                } else {
                    return oldTime;
                }
            }

            String mishiTongMi = oldTime.substring(3, 8);
            Calendar mishiTongCalender = Calendar.getInstance(TimeZone.getTimeZone(devZone));
            SimpleDateFormat mishiTongDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            mishiTongDf.setTimeZone(TimeZone.getTimeZone(devZone));
            // getDevZoneTime formats the current instant in devZone and it is parsed back in the
            // same zone, so the calendar fields hold devZone's wall-clock date.
            mishiTongCalender.setTime(mishiTongDf.parse(AboutTime.getDevZoneTime(devZone)));
            int month = mishiTongCalender.get(Calendar.MONTH) + 1;//月份最小为0，加上后月份是从1至12
            int day = mishiTongCalender.get(Calendar.DAY_OF_MONTH);//最小的几号为1

            String _dakamonth = month + "";
            String _dakaday = day + "";
            // The clone keeps today's calendar intact; adding -1 day rolls month and year back, so
            // on the 1st of a month yesterday is the previous month's last day.
            Calendar yesterdayCal = (Calendar) mishiTongCalender.clone();
            yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
            int yesterdayInt = yesterdayCal.get(Calendar.DAY_OF_MONTH);
            String _uesterday = yesterdayInt+"";
            int yesterdayMonth = yesterdayCal.get(Calendar.MONTH) + 1;
            String _yesterdayMonth = (yesterdayMonth < 10 ? "0" : "") + yesterdayMonth;

            // Padding makes month 3 become "03" so it can match the zero-padded input text.
            if (month < 10) {
                _dakamonth = "0" + month;
            }//如果小于10，则需要在前面加0
            if (day < 10) {
                _dakaday = "0" + day;
            }
            if (yesterdayInt < 10 && yesterdayInt > 0) {
                _uesterday = "0" + yesterdayInt;
            }

            String todayTimestamp = _dakamonth + "-" + _dakaday;
            String yesterdayTimestamp = _yesterdayMonth + "-" + _uesterday;

            if (todayTimestamp.equals(mishiTongMi)) {
                return "today";
            } else if (yesterdayTimestamp.equals(mishiTongMi)) {
                return "Yesterday";
            }
            return oldTime;//不是今天和昨天则原样返回
        }catch (Exception e){
            e.printStackTrace();
        }
        return oldTime;
    }

    public static String getTimeForZoneToZone(long currTime, String currZone, String targetZone) {
        return getTimeForZoneToZoneFromPattern("yyyy-MM-dd HH:mm:ss", currTime, currZone, targetZone);
    }

    /**
     * calendar.getTime() returns the same instant whatever zone the calendar has, so the text is
     * currTime shown in targetZone; an invalid pattern throws, is printed, and null is returned.
     */
    public static String getTimeForZoneToZoneFromPattern(String regPattern, long currTime, String currZone, String targetZone) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currTime);
            calendar.setTimeZone(TimeZone.getTimeZone(currZone));

            SimpleDateFormat inputFormat = new SimpleDateFormat(regPattern);
            inputFormat.setTimeZone(TimeZone.getTimeZone(targetZone));
            return inputFormat.format(calendar.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The result is devTime shown in the phone's current offset.
     */
    public static String getPhoneZoneTime(long devTime) {
        return getTimeForZoneToZone(devTime, "GMT+8", getCurrentTimeZone());
    }

    public static String getDevZoneTime(String devZone) {
        return getTimeForZoneToZone(System.currentTimeMillis(), getCurrentTimeZone(), devZone);
    }

    public static String getCurrentTimeZone() {
        Calendar calendar = Calendar.getInstance();
        // Raw offset plus any DST offset in force now, in milliseconds; e.g. 8 hours gives
        // 28800000 and the label "GMT+08:00".
        int tzOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return createGmtOffsetString(true, true, tzOffset);
    }

    /**
     * Truncates to whole minutes and keeps the sign apart so hours and minutes stay non-negative;
     * e.g. -19800000 ms gives -330 minutes, then hours 5 and minutes 30, so "GMT-05:30", or
     * "GMT-0530" without the separator.
     */
    public static String createGmtOffsetString(boolean includeGmt, boolean includeMinuteSeparator, int offsetMillis) {
        int offsetMinutes = offsetMillis / 60000;
        char sign = '+';
        if (offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        }
        StringBuilder builder = new StringBuilder(9);
        if (includeGmt) {
            builder.append("GMT");
        }
        builder.append(sign);
        appendNumber(builder, 2, offsetMinutes / 60);
        if (includeMinuteSeparator) {
            builder.append(':');
        }
        appendNumber(builder, 2, offsetMinutes % 60);
        return builder.toString();
    }

    /**
     * Left-pads value with zeros up to count digits; a longer value is appended whole, not cut.
     */
    private static void appendNumber(StringBuilder builder, int count, int value) {
        String string = Integer.toString(value);
        for (int i = 0; i < count - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }
}
