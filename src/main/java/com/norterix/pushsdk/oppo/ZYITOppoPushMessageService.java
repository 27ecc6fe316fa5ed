/*
 * Handles data messages through the SDK's compatible callback service. It builds the same
 * ZYReceivedPushMessage as ZYITOppoAppPushMessageService and hands it to the same listener, but
 * without the field-by-field log.
 */
package com.norterix.pushsdk.oppo;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.ZYReceivedPushMessage;

/**
 * oppo 兼容透传消息
 */
public class ZYITOppoPushMessageService extends CompatibleDataMessageCallbackService {
    private String TAG = "OppoCompatibleSer";

    @Override
    public void processMessage(Context context, DataMessage message) {
        // The base service receives the application context, while the listener below gets the
        // context passed in.
        super.processMessage(context.getApplicationContext(), message);
        message.getContent();
        Log.v(TAG, "oppo processMessage is called. " + message.toString());

        ZYReceivedPushMessage pushMessage=new ZYReceivedPushMessage();
        pushMessage.title=message.getTitle();
        pushMessage.message= message.getContent();
        pushMessage.otherInfo=message;//透传消息
        // The flag value matches the other service, so listeners cannot tell the two delivery
        // paths apart by flag.
        pushMessage.flag= 1;
        InternalZYITPushMessageListener.getInstance().onReceivedMsg(context, OSUtils.ROM_TYPE.OPPO_ColorOS,pushMessage );

    }

}
