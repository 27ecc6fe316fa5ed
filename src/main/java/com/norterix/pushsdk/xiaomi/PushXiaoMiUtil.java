/*
 * Connects the Xiaomi push client to ZYITPushSDKDao. startPush refuses to run unless
 * shouldUseMIUIPush is true, then resolves the app id and key from manifest metadata with a
 * fallback to AllPushSDKValues. It then calls registXiaoMiPush, which registers, enables push,
 * reports any registration id already cached and routes the client's logging to android Log. The
 * tag methods map onto topic subscribe and unsubscribe, and getAllTag reads the client's
 * subscribed topics synchronously.
 */
package com.norterix.pushsdk.xiaomi;

import android.content.Context;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.norterix.pushsdk.AllPushSDKValues;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.OnCallbackAboutTopicTag;
import com.norterix.pushsdk.ZYITPushMessageListener;
import com.norterix.pushsdk.ZYITPushSDKDao;

import java.util.List;

public class PushXiaoMiUtil implements ZYITPushSDKDao {

    private String TAG = "PushXiaomi";
    private Context context;
    private ZYITPushMessageListener listener;
    private String appId;
    private String appKey;


    public PushXiaoMiUtil(Context context) {
        // Keeps the application context so the util does not hold on to a shorter-lived context
        // such as an Activity.
        this.context =context.getApplicationContext();
    }

    @Override
    public boolean startPush() {
        // A ROM mismatch is only logged; the shouldUseMIUIPush check below is what decides.
        if(!OSUtils.getRomType().equals(OSUtils.ROM_TYPE.XiaoMi_MIUI))
            Log.e(TAG,"OS No XiaoMI MIUI  ");

        // Returns before any configuration is read, so appId and appKey stay unset on this path.
        if (!MiPushClient.shouldUseMIUIPush(context)){
            Log.e(TAG,"XiaoMI, MiPushClient.shouldUseMIUIPush(context)  is false");
            return false;
        }


        String appid=InternalZYITPushMessageListener.getInstance().getMetaData(context,"MI_APP_ID");
        String appkey=InternalZYITPushMessageListener.getInstance().getMetaData(context,"MI_APP_KEY");
        // As in the vivo util, id and key come from the fallback together whenever the manifest id
        // is missing, empty or "null".
        if(appid==null || appid.length()==0 || "null".equals(appid)){
            appid=AllPushSDKValues.getInstance().getXiaomiAppId();
            appkey=AllPushSDKValues.getInstance().getXiaomiAppKey();
        }
        this.appId=appid;
        this.appKey=appkey;
        listener=InternalZYITPushMessageListener.getInstance();

        registXiaoMiPush();
        return true;
    }


    /**
     * 当接收消息结果对tag操作时，在到此函数。具体操作的tag数据以及返回的结果。
     */
    void onResultAddTag(boolean isSuccess,String action,OnCallbackAboutTopicTag listTag) {
       if(listTag!=null)
        listTag.onResultAddTag(isSuccess,action);

    }


    void onResultDeleteTag(boolean isSuccess,String action,OnCallbackAboutTopicTag listTag) {
        if(listTag!=null)
        listTag.onResultDeleteTag(isSuccess,action);

    }

    void onResultListTag(List<String> set,OnCallbackAboutTopicTag listTag) {
        if(listTag!=null)
        listTag.onResultListTag(set);

    }
    @Override
    public boolean setAlias(List<String> alais, OnCallbackAboutTopicTag onCallbackListTag) {
        return false;
    }

    @Override
    public void setTags(List<String> tags, OnCallbackAboutTopicTag onCallbackListTag) {
        if(tags==null || tags.size()==0){
            onResultAddTag(false,"invalid tag",  onCallbackListTag);
            return;
        }

        // Every tag in the list is subscribed. Success is reported at
        // once, before the server answers. The real result comes back in the receiver's
        // onCommandResult.
        for (String tag : tags) {
            // Each topic is subscribed with a null category; a duplicate entry in the list is
            // simply subscribed again.
            MiPushClient.subscribe(context, tag, null);
        }
        onResultAddTag(true,"add tag",  onCallbackListTag);
    }

    @Override
    public void addTag(String tag, OnCallbackAboutTopicTag onCallbackListTag){
        if(tag==null || tag.length()==0){
            onResultAddTag(false,"invalid tag",  onCallbackListTag);
            return;
        }
        // Success is reported right after the subscribe request, the same way setTags does.
        MiPushClient.subscribe(context, tag, null);
        onResultAddTag(true,"add tag",  onCallbackListTag);
    }


    @Override
    public void deleteTag(String tag, OnCallbackAboutTopicTag onCallbackListTag) {
        if(tag==null || tag.length()==0){
            onResultDeleteTag(false,"invalid tag",   onCallbackListTag);
            return;
        }

        // Success is reported right after the unsubscribe request, without waiting for the server.
        MiPushClient.unsubscribe(context, tag, null);
        onResultDeleteTag(true,"delete tag",  onCallbackListTag);
    }

    @Override
    public void setOnCallbackAboutTopicTag(OnCallbackAboutTopicTag onCallbackListTag){

    }


    @Override
    public void getAllTag(final OnCallbackAboutTopicTag onCallbackListTag) {
        // Answers synchronously with the client's current topic list; with a null callback nothing
        // happens.
        if(onCallbackListTag!=null)
        onCallbackListTag.onResultListTag(getAllTag());
    }

    public List<String> getAllTag() {
        return MiPushClient.getAllTopic(context);

    }
    public void registXiaoMiPush(){
        try {
            // Registration comes before enablePush. Any exception from either call skips the regId
            // lookup and reports onBindError instead.
            MiPushClient.registerPush(context,appId, appKey);
            MiPushClient.enablePush(context);

            MiPushClient.shouldUseMIUIPush(context);
            // This may be null before the first registration completes. In that case no bind is
            // reported here, and the receiver's register callbacks deliver it later.
            String regId=MiPushClient.getRegId(context);
            Log.i(TAG, "...regist XiaoMI MIUI Push...PushID="+regId);
            if(regId!=null)
                InternalZYITPushMessageListener.getInstance().onBind(OSUtils.ROM_TYPE.XiaoMi_MIUI,regId);

        } catch (Exception e) {
            e.printStackTrace();
            InternalZYITPushMessageListener.getInstance().onBindError(OSUtils.ROM_TYPE.XiaoMi_MIUI,".fail regist mi client");
        }


        // The logger is installed even when registration threw, because this runs after the try
        // block.
        LoggerInterface newLogger = new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                Log.d(TAG,"setTag:"+tag);
            }

            @Override
            public void log(String content, Throwable t) {
                // Messages that carry a throwable are logged at warning level and plain ones at
                // debug, both under TAG plus ":zy".
                Log.w(TAG+":zy",content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG+":zy",content);
            }


        };
        Logger.setLogger(context, newLogger);
    }
}
