/*
 * Parses strings into boolean, long, int and float values, returning false, 0 or a caller-given
 * default instead of throwing.
 */
package com.alnolor.sdk.utils;

public final class ValueParser {
    /**
     * Accepts "1", "true" and anything {@link Boolean#parseBoolean(String)} accepts; everything else is false.
     */
    public static boolean toBoolean(String text) {
        if (text == null) {
            return false;
        }
        if (text.length() == 0) {
            return false;
        }
        // Whitespace-only text passes the length check but trims to an empty string, which yields
        // false.
        String trimmed = text.trim();
        try {
            if ("1".equals(trimmed)) {
                return true;
            }
            // Boolean.parseBoolean ignores case, so " TRUE " is true.
            return "true".equals(trimmed) ? true : Boolean.parseBoolean(trimmed);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static long toLong(String text) {
        try {
            // No trimming is done here, so " 5" or null gives 0.
            return Long.parseLong(text);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static int toInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    private static float toFloat(String text, float defaultValue) {
        try {
            // Float.parseFloat trims surrounding whitespace itself, unlike the integer parsers.
            return Float.parseFloat(text);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }
}
