// Stand-in for Baidu push's settings.
package com.baidu.android.pushservice;

public class PushSettings {
    static boolean debug;

    public static void enableDebugMode(boolean debugMode) { debug = debugMode; }
}
