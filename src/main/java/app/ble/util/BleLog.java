/*
 * Static logging helpers that check each call's level against one fixed threshold. Calls that pass
 * the check go to android.util.Log under the caller's tag, with an optional throwable.
 */
package app.ble.util;

import android.util.Log;

/**
 * 日志记录
 *
 */
public class BleLog {
    /**
     * The level numbers match android.util.Log priorities, from VERBOSE (2) up to ERROR (6).
     */
    public static final int LEVEL_VERBOSE = 2;
    public static final int LEVEL_DEBUG = 3;
    public static final int LEVEL_INFO = 4;
    public static final int LEVEL_WARN = 5;
    public static final int LEVEL_ERROR = 6;

    public static void verbose(String TAG, String log) {
        if (isLoggable(LEVEL_VERBOSE)) {
        }
    }

    public static void info(String TAG, String log) {
        if (isLoggable(LEVEL_INFO)) {
        }
    }

    public static void debug(String TAG, String log) {
        if (isLoggable(LEVEL_DEBUG)) {
        }
    }

    public static void warn(String TAG, String log) {
        if (isLoggable(LEVEL_WARN)) {
            Log.w(TAG, log);
        }
    }

    public static void error(String TAG, String log) {
        if (isLoggable(LEVEL_ERROR)) {
            Log.e(TAG, log);
        }
    }
    public static void warn(String TAG, String log,Throwable throwable) {

        if (isLoggable(LEVEL_WARN)) {
            Log.w(TAG, log,throwable);
        }
    }


    public static void error(String TAG,String log, Throwable t){
        if(isLoggable(LEVEL_ERROR))
            Log.e(TAG, log,t);
    }
    /**
     * The threshold is fixed at LEVEL_WARN, so only levels 5 and 6 pass. For example, debug (3)
     * returns false here and warn (5) returns true.
     */
    private  static boolean isLoggable(int level) {

        return level >= LEVEL_WARN;
    }

}
