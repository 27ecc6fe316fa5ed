// Stand-in for Heytap (OPPO) push's manager: registers with a local registerId and answers on the main thread through the app's ICallBackResultService.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
    private static Context context;
    private static String registerId;
    private static ICallBackResultService callback;

    public static void init(Context ctx, boolean debug) {
        context = ctx.getApplicationContext();
    }

    public static boolean isSupportPush(Context ctx) {
        String m = Build.MANUFACTURER.toLowerCase();
        return m.equals("oppo") || m.equals("oneplus") || m.equals("realme");
    }

    public static String getReceiveSdkAction(Context ctx) {
        return "com.heytap.mcs.action.RECEIVE_MCS_MESSAGE";
    }

    public static String getRegisterID() {
        return registerId;
    }

    public static void getRegister() {
        if (callback != null && registerId != null) post(() -> callback.onRegister(0, registerId));
    }

    public static void register(Context ctx, String appKey, String appSecret, ICallBackResultService cb) {
        callback = cb;
        if (context == null) {
            post(() -> cb.onError(-2, "init not called"));
        } else if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            post(() -> cb.onRegister(-1, "invalid appKey/appSecret"));
        } else {
            if (registerId == null) registerId = "OPPO_" + UUID.randomUUID().toString().replace("-", "");
            post(() -> cb.onRegister(0, registerId));
        }
    }

    public static void requestNotificationPermission() {
    }

    public static String getSDKVersionName() {
        return "3.1.0";
    }

    public static int getPushVersionCode() {
        return 3100;
    }

    public static void getPushStatus() {
        if (callback != null) post(() -> callback.onGetPushStatus(0, registerId != null ? 0 : 1));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
