/*
 * Receives Heytap data (pass-through) messages as a DataMessageCallbackService subclass. It logs
 * the message fields, copies title and content into a ZYReceivedPushMessage and passes it to
 * InternalZYITPushMessageListener, tagged with the ColorOS ROM type.
 */
package com.norterix.pushsdk.oppo;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.ZYReceivedPushMessage;

public class ZYITOppoAppPushMessageService extends DataMessageCallbackService {
    private String TAG = "OppoPushSer";

    @Override
    public void processMessage(Context context, DataMessage message) {
        // The base service handles the message first; conversion and dispatch follow.
        super.processMessage(context, message);
        message.getContent();
        Log.v(TAG, "processMessage is called. " + message.toString());

        String ss ="processMessage.get msgId: " + message.getMessageID()
                + "\n getTitle: " + message.getTitle()
                + "\n getContent: " + message.getContent()
                + "\n getDesc: " + message.getDescription()
                +"\n type="+message.getType()
                + ", getTaskId: "+message.getTaskID()
                ;
        Log.i(TAG, ss);
        ZYReceivedPushMessage pushMessage=new ZYReceivedPushMessage();
        pushMessage.title=message.getTitle();
        pushMessage.message=message.getContent();
        pushMessage.otherInfo=message;//透传消息
        // otherInfo keeps the whole DataMessage, so listeners can read fields that were not
        // copied. flag is 1, the same as in the compatible service.
        pushMessage.flag= 1;
        InternalZYITPushMessageListener.getInstance().onReceivedMsg(context, OSUtils.ROM_TYPE.OPPO_ColorOS,pushMessage );
        if(message==null){
            Log.e(TAG, "Received message entity is null!");
        }

    }
}
