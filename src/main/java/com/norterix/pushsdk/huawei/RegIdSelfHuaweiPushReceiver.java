/*
 * Catches a Huawei push registration broadcast as a one-shot fallback when the HMS token request
 * comes back empty. registReceiver registers a shared static instance for the REGISTRATION and
 * RECEIVE actions and marks it registered. onReceive unregisters it first, then scans the extras
 * for a device_token byte array. It turns that array into a string and reports it through
 * InternalZYITPushMessageListener.onBind under the EMUI ROM type.
 */
package com.norterix.pushsdk.huawei;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;

public class RegIdSelfHuaweiPushReceiver  extends BroadcastReceiver{
    /**
     * Shared instance. unregistReceiver sets it to null, and the next registReceiver call creates
     * a new one.
     */
    static RegIdSelfHuaweiPushReceiver regIdHuaweiPushReceiver = new RegIdSelfHuaweiPushReceiver();
    static boolean hadRegRec=false;
    static void registReceiver(Context context) {
        if(context==null) return ;
        if(regIdHuaweiPushReceiver==null) {
            regIdHuaweiPushReceiver =new RegIdSelfHuaweiPushReceiver();
        }
        if(regIdHuaweiPushReceiver!=null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.huawei.android.push.intent.REGISTRATION");
            filter.addAction("com.huawei.android.push.intent.RECEIVE");
            // Registered as exported so that broadcasts sent from outside this app can reach it.
            ContextCompat.registerReceiver(context, regIdHuaweiPushReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
            hadRegRec=true;
        }
    }
    static void unregistReceiver(Context context) {
        if(context==null) return;
        try {
            // hadRegRec keeps unregisterReceiver from running for an instance that was never
            // registered, so a repeated call does nothing.
            if (regIdHuaweiPushReceiver != null && hadRegRec) {
                context.unregisterReceiver(regIdHuaweiPushReceiver);
                regIdHuaweiPushReceiver = null;
                hadRegRec = false;
            }
        }catch(Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.w("Push...", context + " retry getHuaToken...  onReceive:" + intent.getAction() + ",data:" + intent.getExtras());
            // Unregistering on the first broadcast makes the receiver one-shot; a later broadcast
            // needs another registReceiver call.
            unregistReceiver(context);
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if ("device_token".equals(key)) {
                        byte[] selfToken = bundle.getByteArray(key);
                        // The bytes are decoded with the platform default charset, which is UTF-8
                        // on Android.
                        String   cttoken = new String(selfToken);
                        InternalZYITPushMessageListener.getInstance().onBind(OSUtils.ROM_TYPE.HuaWei_EMUI, cttoken);
                        Log.d("->Push::", cttoken);
                    }
                    // Every extra is logged with its class name, including the token value.
                    Log.w("Push.", "find:" + key + " : " + (value == null ? null : value.getClass().getName() + " : " + value));
                }
            }
        }catch (Exception exp) {
            exp.printStackTrace();
        }
    }
}
