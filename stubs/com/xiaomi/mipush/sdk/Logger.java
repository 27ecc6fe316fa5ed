// Stand-in for MiPush's logger hook: keeps the app's logger and writes through it.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
        if (logger != null) logger.setTag("MiPush");
    }

    static void log(String content) {
        if (logger != null) logger.log(content);
    }
}
