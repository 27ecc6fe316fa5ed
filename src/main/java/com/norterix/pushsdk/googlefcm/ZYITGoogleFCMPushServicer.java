/*
 * Receives Firebase Cloud Messaging callbacks as a FirebaseMessagingService and forwards them to
 * the shared InternalZYITPushMessageListener. New tokens go to onBind under the Google ROM type.
 * Each incoming RemoteMessage becomes a ZYReceivedPushMessage and is passed to onReceivedMsg.
 * Deleted-message and sent-message callbacks are only logged.
 */
package com.norterix.pushsdk.googlefcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.ZYReceivedPushMessage;

import org.json.JSONObject;

public class ZYITGoogleFCMPushServicer extends FirebaseMessagingService{
        private String TAG =  getClass().getSimpleName();
        @Override
        public void onNewToken(String token) {
            super.onNewToken(token);
            // A refreshed token reaches the same onBind call as the token from
            // PushGoogleFCMUtil.start, so the listener sees both.
            InternalZYITPushMessageListener.getInstance().onBind(OSUtils.ROM_TYPE.Other_Google,token);
            Log.e(TAG, "google-FCM注册结果：onNewToken is called.=" + token);

        }


        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            super.onMessageReceived(remoteMessage);
            RemoteMessage.Notification notify=remoteMessage.getNotification();
            // Title and channel are read only when a notification payload exists; data-only
            // messages log their message type.
            Log.w(TAG, "收到-FCM消息结果： is called.content=" + ((notify==null)?remoteMessage.getMessageType():notify.getBody()
                    +",title="+remoteMessage.getNotification().getTitle()
                    + ",channelID="+remoteMessage.getNotification().getChannelId()));

            if(remoteMessage!=null) {
                RemoteMessage.Notification notification=remoteMessage.getNotification();
                ZYReceivedPushMessage main=new ZYReceivedPushMessage();
                // Notification messages fill title, body and the raw Notification object. flag is
                // set to 1 only for messages without a notification payload.
                if (notification != null) {
                    main.title= notification.getTitle();
                    main.message=  notification.getBody();
                    main.otherInfo=  notification;
                } else {
                    main.flag = 1;
                }

                String dataStr=null;
                try {
                    if (remoteMessage.getData() != null) {
                        // The string data map becomes one flat JSON object, for example a map with
                        // key k and value v gives {"k":"v"}; on any error extraDataJson stays
                        // null.
                        JSONObject json = new JSONObject(remoteMessage.getData());
                        dataStr = json.toString();
                    }
                }  catch (Exception exp) {
                    exp.printStackTrace();
                }
                main.extraDataJson= dataStr;
                // Every message is forwarded, even when both the notification and the data are
                // empty.
                InternalZYITPushMessageListener.getInstance().onReceivedMsg(
                        null, OSUtils.ROM_TYPE.Other_Google, main);

            }
        }

        @Override
        public void onDeletedMessages() {
            super.onDeletedMessages();
            Log.w(TAG, "delete-FCM消息： is called" );
        }

        @Override
        public void onMessageSent(String s) {
            super.onMessageSent(s);
            Log.w(TAG, "sent-FCM消息： is called: " + s);
        }
}
