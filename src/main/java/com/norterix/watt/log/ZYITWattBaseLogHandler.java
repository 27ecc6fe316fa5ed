package com.norterix.watt.log;

import android.util.Log;

/**
 * Base of the Watt log handlers: formats a record and hands it to doLog with the handler's tag.
 */
public abstract class ZYITWattBaseLogHandler {

    void log(int priority, String msg, Throwable t) {
        doLog(priority, getDefaultTag(), t == null ? msg : msg + "\n" + Log.getStackTraceString(t));
    }

    protected abstract void doLog(int priority, String tag, String msg);

    protected abstract String getDefaultTag();
}
