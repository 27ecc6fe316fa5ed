/*
 * Converts between epoch milliseconds and "yyyy-MM-dd HH:mm:ss"-style text in named time zones,
 * using the device's current GMT offset as the default zone. getDefaultTimeZoneId builds a fixed
 * "GMT±hh:mm" id through formatGmtOffset and appendTwoDigits, and the conversion, formatting and
 * friendly-date helpers pass that id to SimpleDateFormat. Each call creates its own
 * SimpleDateFormat and Calendar, so calls share no state. Parse failures fall back to epoch zero,
 * conversion failures to null and friendly-date failures to the input.
 */
package com.alnolor.sdk.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateTimeUtil {
    private static String convertFromGmt8(long time) {
        return convertTime(time, "GMT+8", getDefaultTimeZoneId());
    }

    private static long parseTime(String dateTime, String timeZoneId) {
        return parseTime("yyyy-MM-dd HH:mm:ss", dateTime, timeZoneId);
    }

    /**
     * A date that fails to parse leaves date at new Date(0), so the result is 0, the same as a
     * real epoch-zero timestamp.
     */
    private static long parseTime(String pattern, String dateTime, String timeZoneId) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        Date date = new Date(0);
        try {
            date = simpleDateFormat.parse(dateTime);
        } catch (ParseException ignored) {
        }
        return date.getTime();
    }

    /**
     * Returns the device's current offset from GMT as an id such as "GMT+08:00".
     */
    public static String getDefaultTimeZoneId() {
        // The id names a fixed offset taken at this moment, so a zone built from it has no
        // daylight-saving rules, and the result can change after a DST switch.
        Calendar instance = Calendar.getInstance();
        // ZONE_OFFSET + DST_OFFSET
        return formatGmtOffset(instance.get(15) + instance.get(16));
    }

    private static String formatInZone(long time, String timeZoneId) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return simpleDateFormat.format(new Date(time));
    }

    private static String convertTime(long time, String fromZone, String toZone) {
        return convertTime("yyyy-MM-dd HH:mm:ss", time, fromZone, toZone);
    }

    private static String convertNow(String toZone) {
        return convertTime(System.currentTimeMillis(), getDefaultTimeZoneId(), toZone);
    }

    /**
     * Replaces a "yy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm:ss" date with "today" or "Yesterday" when it matches.
     */
    private static String toFriendlyDate(String timeZoneId, String dateTime) {
        try {
            if (!(TextUtils.isEmpty(dateTime) || !dateTime.contains(":") || !dateTime.contains("-") || !dateTime.contains(" "))) {
                String monthDay;
                if (dateTime.length() == 17) {
                    // In a 17-character "yy-MM-dd HH:mm:ss" value, indices 3 to 8 hold "MM-dd".
                    monthDay = dateTime.substring(3, 8);
                } else if (dateTime.length() == 19) {
                    // Dropping the century turns a 19-character value into the 17-character form,
                    // so the same substring applies. A value that does not match is then returned
                    // without those two characters.
                    dateTime = dateTime.substring(2);
                    monthDay = dateTime.substring(3, 8);
                } else {
                    return dateTime;
                }
                Calendar instance = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                // Now is formatted in timeZoneId and parsed back in the same zone, which gives the
                // current instant, so the calendar fields hold today's month and day as seen in
                // timeZoneId.
                instance.setTime(simpleDateFormat.parse(convertTime(System.currentTimeMillis(), getDefaultTimeZoneId(), timeZoneId)));
                int month = instance.get(2) + 1;
                int day = instance.get(5);
                String monthText = String.valueOf(month);
                String dayText = String.valueOf(day);
                // Stepping back one day rolls the month and year as needed, so on the first of a
                // month previousMonth is the prior month.
                instance.add(5, -1);
                int previousDay = instance.get(5);
                int previousMonth = instance.get(2) + 1;
                String previousDayText = "" + previousDay;
                if (month < 10) {
                    monthText = "0".concat(String.valueOf(month));
                }
                if (day < 10) {
                    dayText = "0".concat(String.valueOf(day));
                }
                if (previousDay < 10 && previousDay > 0) {
                    previousDayText = "0".concat(String.valueOf(previousDayText));
                }
                String today = monthText + "-" + dayText;
                // Both keys are zero-padded "MM-dd" strings, so they compare with monthDay
                // character for character; today is checked first.
                String yesterday = (previousMonth < 10 ? "0" : "") + previousMonth + "-" + previousDayText;
                if (today.equals(monthDay)) {
                    return "today";
                }
                return yesterday.equals(monthDay) ? "Yesterday" : dateTime;
            }
            return dateTime;
        } catch (Exception e) {
            // Any exception, such as a ParseException from the round trip, is printed and the
            // current dateTime is returned.
            e.printStackTrace();
            return dateTime;
        }
    }

    private static String formatGmtOffset(int offsetMillis) {
        // Integer division truncates toward zero, so leftover seconds are dropped: 19800000 ms
        // gives 330 minutes and "GMT+05:30", while -18000000 ms gives "GMT-05:00" once the sign is
        // split off.
        int offsetMinutes = offsetMillis / 60000;
        char sign = '+';
        if (offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        }
        StringBuilder stringBuilder = new StringBuilder(9);
        stringBuilder.append("GMT");
        stringBuilder.append(sign);
        appendTwoDigits(stringBuilder, offsetMinutes / 60);
        stringBuilder.append(':');
        appendTwoDigits(stringBuilder, offsetMinutes % 60);
        return stringBuilder.toString();
    }

    /**
     * Pads to at least two digits, so 5 becomes "05"; values of 100 or more are appended
     * unchanged.
     */
    private static void appendTwoDigits(StringBuilder stringBuilder, int value) {
        String text = Integer.toString(value);
        for (int i = 0; i < 2 - text.length(); i++) {
            stringBuilder.append('0');
        }
        stringBuilder.append(text);
    }

    private static String convertTime(String pattern, long time, String fromZone, String toZone) {
        try {
            // Setting the Calendar's zone after setTimeInMillis keeps the instant, so the text
            // shows that instant on toZone's wall clock.
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(time);
            instance.setTimeZone(TimeZone.getTimeZone(fromZone));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(toZone));
            return simpleDateFormat.format(instance.getTime());
        } catch (Exception e) {
            // An invalid pattern, among other errors, makes this print the trace and return null,
            // which callers such as convertNow pass on.
            e.printStackTrace();
            return null;
        }
    }

    private static String formatWithPattern(long time, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(getDefaultTimeZoneId()));
        return simpleDateFormat.format(new Date(time));
    }
}
