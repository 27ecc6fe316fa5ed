/*
 * Receives Huawei HMS push callbacks and forwards them to the shared
 * InternalZYITPushMessageListener singleton, tagged with the HuaWei_EMUI ROM type. A token
 * delivered through the two-argument onNewToken is reported as a bind. Downstream RemoteMessages
 * and upstream delivery results are each packed into a ZYReceivedPushMessage and passed to
 * onReceivedMsg with a null context. The service keeps no state of its own apart from the log tag,
 * so each callback is handled on its own.
 */
package com.norterix.pushsdk.huawei;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.ZYReceivedPushMessage;

public class ZYITHuawWeiPushService extends HmsMessageService {

    String TAG = "HMS_HuawWeiPushSer";

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when a push token is issued; reports it as the bind result.
     *
     * @param token token
     */
    @Override
    public void onNewToken(String token, Bundle bundle) {
        super.onNewToken(token, bundle);
        String info = " HW.onNewToken:" + token + "  ,data=" + bundle;
        Log.e(TAG, info);
        // Only this overload reports the token; the single-argument onNewToken below just logs, so
        // a token arriving there never reaches onBind.
        InternalZYITPushMessageListener.getInstance().onBind(OSUtils.ROM_TYPE.HuaWei_EMUI, token);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.e(TAG, "onNewToken3:" + s);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * This method is used to receive downstream data messages.
     *
     * @param message RemoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.v(TAG, "onMessageReceived is called. " + message.toString());

        String info = "onMessageReceived.get Data: " + message.getData() + "\n"
                + " getFrom: " + message.getFrom() + "\n"
                + " getTo: " + message.getTo() + "\n"
                + " getMessageId: " + message.getMessageId() + "\n"
                + " getSendTime: " + message.getSentTime() + "\n"
                + " getDataMap: " + message.getDataOfMap() + "\n"
                + " getMessageType: " + message.getMessageType() + "\n"
                + " getTtl: " + message.getTtl() + "\n"
                + " getToken: " + message.getToken();
        Log.i(TAG, info);

        // Determine whether a message needs to be processed within 10s.
        if (Boolean.valueOf(false)) {
            startWorkManagerJob(message);
        } else {
            processWithin10s(message);
        }

        if (message == null) {
            Log.e(TAG, "Received message entity is null!");
            return;
        }
        // flag tells the listener which shape arrived: 0 for a notification message, whose title
        // and body are taken from it, and 1 for a data-only message, where the data string becomes
        // the message text.
        ZYReceivedPushMessage rpm = new ZYReceivedPushMessage();

        if (message.getNotification() != null) {
            rpm.title = message.getNotification().getTitle();
            rpm.message = message.getNotification().getBody();
            rpm.otherInfo = message.getNotification();
            rpm.flag = 0;
        } else {
            rpm.flag = 1;
            rpm.message = message.getData();
        }
        // extraDataJson is filled from getData() in both branches, so for a data-only message it
        // holds the same string as message.
        rpm.extraDataJson = message.getData();
        // The context argument is null here, whereas the Meizu receiver passes its own Context to
        // the same listener.
        InternalZYITPushMessageListener.getInstance().onReceivedMsg(null, OSUtils.ROM_TYPE.HuaWei_EMUI, rpm);
    }

    private void startWorkManagerJob(RemoteMessage message) {
        Log.d(TAG, "should Start new job processing.");
    }

    private void processWithin10s(RemoteMessage message) {
        Log.d(TAG, "Processing now.");
    }

    /**
     * This method is used to receive the callback result of the upstream data messages.
     */
    @Override
    public void onMessageDelivered(String s, Exception e) {
        super.onMessageDelivered(s, e);
        String info = "onMessageDelivered." + s + ",e=" + e;
        Log.i(TAG, info);
        // A null id ends the callback after logging; the exception e is only written to the log in
        // that case.
        if (s == null) {
            Log.e(TAG, "Received message entity is null!");
            return;
        }
        ZYReceivedPushMessage rpm = new ZYReceivedPushMessage();
        rpm.message = s;
        rpm.otherInfo = e;

        //如果获取的数据不为空
        rpm.flag = 1;
        rpm.otherInfo = s;
        // Delivery results reach the listener through the same onReceivedMsg path as downstream
        // messages, flagged 1 like data-only messages.
        InternalZYITPushMessageListener.getInstance().onReceivedMsg(null, OSUtils.ROM_TYPE.HuaWei_EMUI, rpm);
    }
}
