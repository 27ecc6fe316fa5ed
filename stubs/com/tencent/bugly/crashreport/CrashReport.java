// Stand-in for Bugly's CrashReport: keeps the strategy, uploads nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.Map;

public class CrashReport {
  private static UserStrategy sStrategy;

  /**
   * No crash is caught here, so the callback set on the strategy is never called.
   */
  public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
    sStrategy = strategy;
  }

  public static class UserStrategy {
    private CrashHandleCallback mCallback;

    public UserStrategy(Context context) {}

    public void setCrashHandleCallback(CrashHandleCallback callback) {
      mCallback = callback;
    }
  }

  public abstract static class CrashHandleCallback {
    public abstract Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack);

    public abstract byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack);
  }
}
