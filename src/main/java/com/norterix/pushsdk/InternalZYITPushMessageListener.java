/*
 * Singleton push callback that sends bind, bind-error, message and click events from the vendor
 * push channels to the listeners held by ZYITPushUtils. It also packs them into a Bundle for
 * ZYITPushUtils.sendBroadcastAboutPush. Binding is gated: a null token is dropped, and a token is
 * recorded, forwarded and broadcast only when shouldWaitRequestOs accepts the ROM type. Bind
 * errors are both forwarded and broadcast on every call. Message and click events stamp the
 * message with its ROM type first, then go to listeners when any are registered and to the
 * broadcast otherwise.
 */
package com.norterix.pushsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

/**
 * Fans push events out to registered listeners. A bind is always broadcast as well; a message is
 * broadcast, carrying the ROM type under "os", only when this process has no listener.
 */
public class InternalZYITPushMessageListener implements ZYITPushMessageListener {
    /**
     * Set by every constructor call, so the last instance built is the one getInstance returns.
     */
    public static InternalZYITPushMessageListener listener;

    public InternalZYITPushMessageListener() {
        listener = this;
    }

    public static InternalZYITPushMessageListener getInstance() {
        if (listener == null) {
            listener = new InternalZYITPushMessageListener();
        }
        return listener;
    }


    /**
     * Returns null for a null argument, an application with no meta-data bundle, or an unknown
     * package. A missing key gives the text "null", because String.valueOf on a null object
     * returns it, and a number such as 5 becomes "5".
     */
    public  String getMetaData(Context context, String name) {
        if (context == null || name == null) return null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) return null;
            Object value = applicationInfo.metaData.get(name);
            return String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onBind(OSUtils.ROM_TYPE type, String clientID) {
        Log.w("PushSDK", type + " onBind=" + clientID + " pushUtil:" + ZYITPushUtils.getInstance());
        // A null token ends the call here, so neither listeners nor the broadcast see it.
        if (clientID == null) {
            Log.e("PushSDK", ".onBind:  " + type + ", token is null. invalid.");
            return;
        }
        ZYITPushUtils pushUtils = ZYITPushUtils.getInstance(null, null);
        // Only a ROM type that ZYITPushUtils still waits for moves on; otherwise only the log in
        // the else branch runs.
        if (clientID != null && pushUtils.shouldWaitRequestOs(type)) {
            if(clientID != null && !pushUtils.isShouldForceDefaultPush()) {
                OSUtils.ROM_TYPE.Other_Baidu.equals(pushUtils.getPushClientOSType());
            }

            // Runs before the listeners and the broadcast, so the token is stored with
            // ZYITPushUtils first.
            ZYITPushUtils.getInstance(null, null).setPushOSTypeWithClientID(type, clientID);
            //监听器
            List<ZYITPushMessageListener> msgListeners = ZYITPushUtils.getInstance(null, null).getMsgListeners();
            if (msgListeners != null && msgListeners.size() > 0) {
                // The loop variable shadows the static field listener; here it is each registered
                // listener.
                for (ZYITPushMessageListener listener : msgListeners) {
                    listener.onBind(type, clientID);
                }
            }
            Log.w("PushSDK", type + " onBind=" + clientID + ", listeners=" + ZYITPushUtils.getInstance(null, null).getMsgListeners());

            //发广播！
            Bundle bundleData = new Bundle();
            bundleData.putString("os", type.type());
            bundleData.putString("onBind", clientID);
            // Unlike messages, the bind broadcast is sent even after listeners were notified, and
            // null is passed as the Context.
            ZYITPushUtils.getInstance(null, null).sendBroadcastAboutPush(null, bundleData);
        } else {
            Log.w("PushSDK", "should't to next callback onBind, push.utils=" + pushUtils);
        }
    }

    @Override
    public void onBindError(OSUtils.ROM_TYPE type, String errorData) {
        Log.w("PushSDK", type + " onBindError=" + errorData);
        List<ZYITPushMessageListener> msgListeners = ZYITPushUtils.getInstance(null, null).getMsgListeners();
        if (msgListeners != null && msgListeners.size() > 0) {
            for (ZYITPushMessageListener listener : msgListeners) {
                listener.onBindError(type, errorData);
            }
        }
        //发广播！
        Bundle bundleData = new Bundle();
        bundleData.putString("os", type.type());
        // Concatenation turns a null errorData into the text "null" instead of failing.
        bundleData.putString("onBindError", "" + errorData);
        ZYITPushUtils.getInstance(null, null).sendBroadcastAboutPush(null, bundleData);
    }

    @Override
    public void onReceivedMsg(Context context, OSUtils.ROM_TYPE type, ZYReceivedPushMessage msg) {
        // Set before forwarding, so listeners and the bundle both carry the ROM type; a null msg
        // or type throws here.
        msg.pushOSType = type.type();
        List<ZYITPushMessageListener> msgListeners = ZYITPushUtils.getInstance(null, null).getMsgListeners();
        Log.w("PushSDK", type + " onReceivedMsg=" + msg + "," + "listeners=" + msgListeners + " " + Thread.currentThread());
        if (msgListeners != null && msgListeners.size() > 0) {
            for (ZYITPushMessageListener listener : msgListeners) {
                listener.onReceivedMsg(context, type, msg);
            }
            // Returning skips the broadcast, so a message goes either to listeners or out as a
            // broadcast, never both.
            return;
        }
        //发广播！
        Bundle bundleData = new Bundle();
        bundleData.putString("os", type.type());
        // This entry holds the flag as text beside the int under "flag"; for example, flag 2 gives
        // "2" and 2.
        bundleData.putString("onReceivedMsg", "" + msg.flag);
        bundleData.putInt("flag", msg.flag);
        bundleData.putString("title", msg.title);
        bundleData.putString("message", msg.message);
        bundleData.putString("extraData", msg.extraDataJson);
        bundleData.putString("otherInfo", "" + msg.otherInfo);
        // Passes the received context, whereas bind events pass null.
        ZYITPushUtils.getInstance(null, null).sendBroadcastAboutPush(context, bundleData);
    }

    @Override
    public void onReceivedMsgClick(Context context, OSUtils.ROM_TYPE type, ZYReceivedPushMessage msg) {
        msg.pushOSType = type.type();
        List<ZYITPushMessageListener> msgListeners = ZYITPushUtils.getInstance(null, null).getMsgListeners();
        Log.w("PushSDK", type + " onReceivedMsg=" + msg + "," + "listeners=" + msgListeners + " " + Thread.currentThread());
        if (msgListeners != null && msgListeners.size() > 0) {
            for (ZYITPushMessageListener listener : msgListeners) {
                listener.onReceivedMsgClick(context, type, msg);
            }
            return;
        }
        //发广播！
        Bundle bundleData = new Bundle();
        bundleData.putString("os", type.type());
        // Here the event key holds msg.toString() rather than the flag.
        bundleData.putString("onReceivedMsgClick", "" + msg);
        bundleData.putInt("flag", msg.flag);
        bundleData.putString("title", msg.title);
        bundleData.putString("message", msg.message);
        bundleData.putString("extraData", msg.extraDataJson);
        bundleData.putString("otherInfo", "" + msg.otherInfo);
        ZYITPushUtils.getInstance(null, null).sendBroadcastAboutPush(context, bundleData);
    }
}
