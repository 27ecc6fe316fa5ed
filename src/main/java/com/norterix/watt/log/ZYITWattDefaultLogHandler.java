/*
 * Writes each log line through Android's Log.println at the given priority and tag, and supplies
 * ZYITWattSDK as the default tag.
 */
package com.norterix.watt.log;

import android.util.Log;

/**
 * 默认日志处理器
 */
public class ZYITWattDefaultLogHandler extends ZYITWattBaseLogHandler {

    private static final String TAG = "ZYITWattSDK";

    @Override
    protected void doLog(int level, String tag, String msg) {
        Log.println(level, tag, msg);
    }

    @Override
    protected String getDefaultTag() {
        return TAG;
    }
}
