// Stand-in for vivo push's client: turns push on with a local regId and hands it to the app's OpenClientPushMessageReceiver by broadcast.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.UUID;

public class PushClient {
    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    private static PushClient instance;
    private Context context;
    private boolean initialized;
    private String regId;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient(context);
        instance.context = context.getApplicationContext();
        return instance;
    }

    public boolean isSupport() {
        return Build.MANUFACTURER.equalsIgnoreCase("vivo") || Build.BRAND.toLowerCase().contains("vivo");
    }

    public void initialize() {
        if (!isSupport()) throw new IllegalStateException("vivo push is not supported on this device");
        initialized = true;
    }

    public void turnOnPush(IPushActionListener listener) {
        if (!initialized) {
            listener.onStateChanged(101);
            return;
        }
        // Made locally and held only in this object, so a new regId appears after each process
        // restart; the real service assigns and keeps one.
        if (regId == null) regId = "v" + UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        listener.onStateChanged(0);
        context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()).putExtra("command", "regid").putExtra("regid", regId));
    }

    public String getRegId() {
        return regId;
    }
}
