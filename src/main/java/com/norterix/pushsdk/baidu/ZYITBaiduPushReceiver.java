/*
 * Receives Baidu push SDK callbacks and turns them into calls on InternalZYITPushMessageListener,
 * tagged with ROM_TYPE.Other_Baidu. The error code decides whether a bind result becomes onBind or
 * onBindError. Pass-through messages and notification arrivals become onReceivedMsg, and taps
 * become onReceivedMsgClick, each carrying a new ZYReceivedPushMessage. Tag set, delete and list
 * results go to the single static listener that PushBaiduUtil.getAllTag stores, and are only
 * logged while that listener is null.
 */
package com.norterix.pushsdk.baidu;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.baidu.android.pushservice.PushSettings;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.OnCallbackAboutTopicTag;
import com.norterix.pushsdk.ZYITPushUtils;
import com.norterix.pushsdk.ZYReceivedPushMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZYITBaiduPushReceiver extends PushMessageReceiver {

    /**
     * Shared with PushBaiduUtil through package access. One value serves every tag callback, so a
     * later getAllTag also replaces the listener for add and delete results.
     */
    protected static OnCallbackAboutTopicTag onCallbackListTag;


    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        String info = errorCode + "-百度bind注册结果：onBind is called." + " appId=" + appid + " ," + "userId="
                + userId + "," + " channelId=" + channelId + " ," + "requestId=" + requestId
                + ",enable=" + PushManager.isPushEnabled(context);
        ZYITPushUtils.getCurrentProcessNameByActivityManager(context);
        Log.e("BaiduPushReceiver", ZYITPushUtils.getInstance() + "::" + ZYITPushUtils.getInstance(context) + "::" + info);
        // Error code 0 means the bind succeeded, and the channelId is passed on. Any other code is
        // reported as text, for example onBindErrorCode=5.
        if (errorCode == 0) {
            InternalZYITPushMessageListener.getInstance().onBind(OSUtils.ROM_TYPE.Other_Baidu, channelId);
        } else {
            InternalZYITPushMessageListener.getInstance().onBindError(OSUtils.ROM_TYPE.Other_Baidu, "onBindErrorCode=" + errorCode);
        }
        // Turns Baidu debug mode off after each bind result, successful or not.
        PushSettings.enableDebugMode(false);
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = errorCode + "-百度unbind结果：" + "onUnBind is called. " + " =" + requestId;
        Log.e("BaiduPushReceiver", responseString);
    }

    /**
     * onSetTags返回函数*/
    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        Log.d("PushMessageReceiver", errorCode + "-百度onSetTags结果：" + " called. " + " =" + requestId + " ;" + successTags + " ;" + failTags);
        if (onCallbackListTag != null) {
            // errorCode 0 becomes true. The message packs the code, the request id, and the
            // succeeded and failed tag lists, for example code=0:r1...[a]...[].
            onCallbackListTag.onResultAddTag(errorCode == 0, "code=" + errorCode + ":" + requestId + "..." + successTags + "..." + failTags);
        }
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        Log.d("PushMessageReceiver", errorCode + "-百度onDelTags结果：" + " called. " + " =" + requestId + " ;" + successTags + " ;" + failTags);
        if (onCallbackListTag != null) {
            onCallbackListTag.onResultDeleteTag(errorCode == 0, "code=" + errorCode + ":" + requestId + "..." + successTags + "..." + failTags);
        }
    }

    /**
     * listTags返回函数*/
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        Log.d("PushMessageReceiver", errorCode + "-百度onListTags结果：" + " called. " + " =" + requestId + " ;" + tags + " ;");
        // The tag list is passed on unchanged; unlike set and delete, errorCode is not checked
        // here.
        if (onCallbackListTag != null) onCallbackListTag.onResultListTag(tags);
    }

    /**
     * 频道透传消息，和通知不同
     */
    @Override
    public void onMessage(Context context, String message, String customContentString, int echo, int messageSource) {
        Log.d("PushMessageReceiver", ZYITPushUtils.getInstance(context) + ":" + Thread.currentThread() + "-百度onMessage结果：" + " called." + " message=" + message + " ;content=" + customContentString + " ;");
        ZYITPushUtils.getInstance(context);

        // flag 1 marks a pass-through message: the title is empty, the body goes in message, and
        // Baidu's custom content string goes in extraDataJson.
        ZYReceivedPushMessage flyPushMessage = new ZYReceivedPushMessage();
        flyPushMessage.title = "";
        flyPushMessage.message = message;
        flyPushMessage.otherInfo = null;
        flyPushMessage.flag = 1;
        flyPushMessage.extraDataJson = customContentString;
        InternalZYITPushMessageListener.getInstance().onReceivedMsg(context, OSUtils.ROM_TYPE.Other_Baidu, flyPushMessage);
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        Log.d("PushMessageReceiver", "-百度onNotification结果：" + "click called." + "title=" + title + " ;desc=" + description + " ;content= " + customContentString);
        ZYITPushUtils.getInstance(context);
        // A tap is flag 0, with the custom content in both otherInfo and extraDataJson, and it is
        // delivered through the click path instead of onReceivedMsg.
        ZYReceivedPushMessage flyPushMessage = new ZYReceivedPushMessage();
        flyPushMessage.title = title;
        flyPushMessage.message = description;
        flyPushMessage.otherInfo = customContentString;
        flyPushMessage.flag = 0;
        flyPushMessage.extraDataJson = customContentString;
        InternalZYITPushMessageListener.getInstance().onReceivedMsgClick(context, OSUtils.ROM_TYPE.Other_Baidu, flyPushMessage);
    }

    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
        String notifyString = "-百度onNotificationArrive结果：" + "called." + "title=" + title + " ;desc=" + description + " ;content= " + customContentString;
        Log.d("PushMessageReceiver", notifyString);
        ZYITPushUtils.getInstance(context);
        // An arrival is also flag 0, but extraDataJson is not set here, so it stays null and the
        // custom content is found only in otherInfo.
        ZYReceivedPushMessage flyPushMessage = new ZYReceivedPushMessage();
        flyPushMessage.title = title;
        flyPushMessage.message = description;
        flyPushMessage.otherInfo = customContentString;
        flyPushMessage.flag = 0;
        InternalZYITPushMessageListener.getInstance().onReceivedMsg(context, OSUtils.ROM_TYPE.Other_Baidu, flyPushMessage);
        Log.d("PushMessageReceiver", "通知到达 onNotificationArrived  " + "title=\"" + title + "\" "
                + "description=\"" + description + "\" " + "customContent=" + customContentString);
        /*
        JSONObject处理
        1.把字符串转为JSON对象
        2.判断mykey是否为空不为空则获取
         */
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson;
            try {
                // Invalid JSON throws JSONException, which is printed and swallowed so the
                // callback returns normally; a null or empty string skips parsing entirely.
                customJson = new JSONObject(customContentString);
                String myValue = "";
                if (!customJson.isNull("mykey")) {
                    myValue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
