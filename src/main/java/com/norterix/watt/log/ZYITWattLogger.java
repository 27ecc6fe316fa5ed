package com.norterix.watt.log;

import android.util.Log;

/**
 * Logger of the Watt SDK and of the JS side (LogBridge); writes through the default handler.
 */
public class ZYITWattLogger {

    private static final ZYITWattBaseLogHandler handler = new ZYITWattDefaultLogHandler();

    public static void v(String msg) {
        handler.log(Log.VERBOSE, msg, null);
    }

    public static void d(String msg) {
        handler.log(Log.DEBUG, msg, null);
    }

    public static void i(String msg) {
        handler.log(Log.INFO, msg, null);
    }

    public static void w(String msg) {
        handler.log(Log.WARN, msg, null);
    }

    public static void e(String msg) {
        handler.log(Log.ERROR, msg, null);
    }

    public static void e(Throwable t, String msg) {
        handler.log(Log.ERROR, msg, t);
    }
}
