/*
 * Receives vivo push broadcasts as an OpenClientPushMessageReceiver subclass and forwards them to
 * the InternalZYITPushMessageListener singleton, tagged ViVO_FuntouchOS. A registration id goes to
 * onBind, which can duplicate the bind already reported by PushVivoUtil's turnOnPush callback. A
 * pass-through message becomes a ZYReceivedPushMessage that keeps the raw UnvarnishedMessage and
 * carries its params as JSON.
 */
package com.norterix.pushsdk.vivo;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.ZYReceivedPushMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class ZYITVivoMessageReceiver extends OpenClientPushMessageReceiver {

    private String mAccount;
    private String mAlias;
    private String mTopic;
    private String mStartTime;
    private String mEndTime;

    private String mRegId;

    private String TAG="vivo-pushReceiver";

    /**
     * 通过此回调获取regid
     */
    @Override
    public void onReceiveRegId(Context context, String regId) {
        super.onReceiveRegId(context,regId);
        String message = "注册结果：onReceiveRegisterResult is called. registID=" + regId;
        // Held per receiver instance; it is only used in the log line below.
        mRegId = regId;
        Log.e(TAG, "onReceiveRegisterResult:" + message+",registID="+mRegId);

        InternalZYITPushMessageListener.getInstance().onBind(OSUtils.ROM_TYPE.ViVO_FuntouchOS,regId);

    }

    /**
     * 收到透传消息的回调
     */
    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
        super.onTransmissionMessage(context,message);
        String s = "onTransmissionMessage.  \n getMessage: " + message.getMessage()
                +"\n getMessageId: " + message.getMsgId()
                +"\n getTargetContent: " + message.getTragetContent()
                +"\n getTargetType: " + message.getTargetType()
                +"\n getDataMap: "+ message.getParams();
        Log.i(TAG, s);

        ZYReceivedPushMessage msg=new ZYReceivedPushMessage();
        msg.message=message.getMessage();
        msg.otherInfo=(message);
        // Flag 1 marks a pass-through message, matching the Xiaomi receiver, where notification
        // messages use 0.
        msg.flag=1;
        Map<String, String> params=message.getParams();
        // Stays null when there are no params or serialization throws; params {k=v} become the
        // string {"k":"v"}.
        String data=null;
        if(params!=null )
        try {
            data=new JSONObject(params).toString();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        msg.extraDataJson=data;
        InternalZYITPushMessageListener.getInstance().onReceivedMsg(context,
                OSUtils.ROM_TYPE.ViVO_FuntouchOS,msg);
    }


    private static String getSimpleDate() {
        // hh is a 12-hour field with no AM/PM marker, so 14:05:09 on March 7 prints as 03-07
        // 02:05:09.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }

}
