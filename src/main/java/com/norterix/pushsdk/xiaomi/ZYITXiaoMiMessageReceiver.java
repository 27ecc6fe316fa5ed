/*
 * Receives Xiaomi push callbacks and passes them to the InternalZYITPushMessageListener singleton
 * under XiaoMi_MIUI. All three message callbacks build a ZYReceivedPushMessage the same way:
 * title, content falling back to description, the raw MiPushMessage, and the extras as JSON.
 * Pass-through messages use flag 1 and onReceivedMsg. Arrived notifications use flag 0 and
 * onReceivedMsg, and clicked ones use flag 0 and onReceivedMsgClick. Both onCommandResult and
 * onReceiveRegisterResult report the register outcome, so one registration can reach onBind twice.
 * Other command results are only stored in instance fields.
 */
package com.norterix.pushsdk.xiaomi;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.ZYReceivedPushMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ZYITXiaoMiMessageReceiver extends PushMessageReceiver {

    private String mAccount;
    private String mAlias;
    private String mTopic;
    private String mStartTime;
    private String mEndTime;

    private String mRegId;

    private String TAG="XiaoMIReceiver";

    /**
     * 接收服务器发来的透传消息
     */

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.v(TAG,"透传-"+ "onReceivePassThroughMessage is called. " + message.toString());
        ZYReceivedPushMessage msg=new ZYReceivedPushMessage();
        msg.title=message.getTitle();
        // When the content is null, the notification description is used instead.
        msg.message=message.getContent() !=null ? message.getContent():message.getDescription();
        msg.otherInfo=(message);
        // Flag 1 separates pass-through messages from notifications, which use 0.
        msg.flag=1;
        Map<String, String> param=message.getExtra();
        String data=null;
        // Stays null when there are no extras or serialization throws; extras {id=7} become
        // {"id":"7"}.
        if(param!=null )
        try {
            data=new JSONObject(param).toString();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        msg.extraDataJson=data;

        InternalZYITPushMessageListener.getInstance().onReceivedMsg(context,
                OSUtils.ROM_TYPE.XiaoMi_MIUI,msg);
    }

    /**
     * 通知消息被点击
     */

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.v(TAG,"点击消息-"+ "onNotificationMessageClicked is called. " + message.toString());
        ZYReceivedPushMessage msg=new ZYReceivedPushMessage();
        msg.title=message.getTitle();
        msg.message=message.getContent() !=null ? message.getContent():message.getDescription();
        msg.otherInfo=(message);
        // A click carries the same flag as an arrival; only the listener method,
        // onReceivedMsgClick, tells them apart.
        msg.flag=0;

        Map<String, String> param=message.getExtra();
        String data=null;
        if(param!=null )
            try {
                data=new JSONObject(param).toString();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        msg.extraDataJson=data;

        InternalZYITPushMessageListener.getInstance().onReceivedMsgClick(context,
                OSUtils.ROM_TYPE.XiaoMi_MIUI,msg);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.v(TAG,"通知-"+ "onNotificationMessageArrived is called. " + message.toString());

        ZYReceivedPushMessage msg=new ZYReceivedPushMessage();
        msg.title=message.getTitle();
        msg.message=message.getContent() !=null ? message.getContent():message.getDescription();
        msg.otherInfo=(message);
        // Arrived notifications go through onReceivedMsg with flag 0, so the listener must read
        // the flag to tell them from pass-through messages.
        msg.flag=0;

        Map<String, String> param=message.getExtra();
        String data=null;
        if(param!=null )
            try {
                data=new JSONObject(param).toString();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        msg.extraDataJson=data;

        InternalZYITPushMessageListener.getInstance().onReceivedMsg(context,
                OSUtils.ROM_TYPE.XiaoMi_MIUI,msg);

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.v(TAG,"onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing arguments become null instead of throwing; arguments ["abc"] give cmdArg1 "abc"
        // and cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // Result code 0 means success; for register, the first argument is then the
            // registration id.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                InternalZYITPushMessageListener.getInstance().onBind(OSUtils.ROM_TYPE.XiaoMi_MIUI,mRegId);
            } else {
                InternalZYITPushMessageListener.getInstance().onBindError(OSUtils.ROM_TYPE.XiaoMi_MIUI,"fail regist mi client");
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                // The alias named in the command is stored for both set and unset, so after an
                // unset mAlias holds the removed alias.
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            // 取消订阅的结果不做记录
            message.getResultCode();
        } else if ("accept-time".equals(command)) {
            // accept-time carries two arguments, the start and end of the accepted period, stored
            // as given.
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        } else {
            message.getReason();
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.v(TAG,"注册结果：onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // log stays null on the register branch, so the final line prints
        // "onReceiveRegisterResult:null" for registrations and the reason only for other commands.
        String log = null;
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                InternalZYITPushMessageListener.getInstance().onBind(OSUtils.ROM_TYPE.XiaoMi_MIUI,mRegId);
            } else {
                // Unlike onCommandResult, the failure text here includes the reason returned by
                // the client.
                InternalZYITPushMessageListener.getInstance().onBindError(OSUtils.ROM_TYPE.XiaoMi_MIUI,
                        " fail: MiPushClient.COMMAND_REGISTER . " + message.getReason());
            }
        } else {
            log = message.getReason();
        }
        Log.e("DemoMessageReceiver", "onReceiveRegisterResult:" + log+",registID="+mRegId);
    }

    private static String getSimpleDate() {
        // Same 12-hour format as in the vivo receiver: 14:05:09 on March 7 prints as 03-07
        // 02:05:09.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }

}
