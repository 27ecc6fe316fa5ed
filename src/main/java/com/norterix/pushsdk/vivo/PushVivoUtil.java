/*
 * Connects the vivo push client to the SDK's common ZYITPushSDKDao interface. startPush reads the
 * app id and key from manifest metadata, falling back to AllPushSDKValues, and checks that the
 * device is supported. It then ignores calls that come within 2 seconds of the last accepted one,
 * initializes the client and turns push on. The asynchronous turnOnPush callback reports the
 * registration id, or an error, to the shared InternalZYITPushMessageListener singleton. The tag
 * methods reject null or empty input by reporting failure through the supplied
 * OnCallbackAboutTopicTag.
 */
package com.norterix.pushsdk.vivo;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.norterix.pushsdk.AllPushSDKValues;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.OnCallbackAboutTopicTag;
import com.norterix.pushsdk.ZYITPushMessageListener;
import com.norterix.pushsdk.ZYITPushSDKDao;

import java.util.List;

public class PushVivoUtil implements ZYITPushSDKDao {

    private String TAG = "VivoPush";
    private Context context;
    /**
     * Set only inside the turnOnPush callback once the client returns a non-null registration id.
     */
    private String  registID;
    /**
     * Assigned in startPush, so it stays null until startPush has run.
     */
    private ZYITPushMessageListener listener;
    private String appId;
    private String appKey;
    /**
     * Time of the last accepted start. It begins at 0, so on the first call now minus 0 is far
     * above 2000 and the check always passes.
     */
    private long timestampStart;

    public PushVivoUtil(Context context) {
        this.context =context;
    }

    @Override
    public boolean startPush() {

        // A ROM mismatch is only logged; startPush still goes on to the client's own support
        // check.
        if(!OSUtils.getRomType().equals(OSUtils.ROM_TYPE.ViVO_FuntouchOS))
            Log.e(TAG,"OS No Vivo_FuntouchOS  ");

        //读取配置文件中的 vivo
        String appid=InternalZYITPushMessageListener.getInstance().getMetaData(context,"VIVO_APP_ID");
        String appkey=InternalZYITPushMessageListener.getInstance().getMetaData(context,"VIVO_APP_KEY");
        // The fallback runs when the metadata is missing, empty or the literal text "null". Id and
        // key are replaced together, so a manifest key given without a manifest id is dropped.
        if(appid==null || appid.length()==0 || "null".equals(appid)){
            appid=AllPushSDKValues.getInstance().getVivoAppId();
            appkey=AllPushSDKValues.getInstance().getVivoAppKey();
        }

        this.appId=appid;
        this.appKey=appkey;

        listener=  InternalZYITPushMessageListener.getInstance();


        //判断手机是否支持VIVO推送
        if(!PushClient.getInstance(context).isSupport()){
            Log.w(TAG,"本手机不支持VIVO推送");
            Log.e(TAG,"please invoke on Vivo_FuntouchOS ");

            return false;
        }

        // The key can still be null here if the fallback values were never set.
        if(appId==null ||appKey==null){
            Log.w(TAG,"invalid push appId");
            return false;
        }
        long now=System.currentTimeMillis();
        //防止重复调用

        if ((now - timestampStart) < 2000) {
            Log.w(TAG,"VIVO推送：不要频繁调用启动哦！"+(now-timestampStart)+"ms");
            return true;
        }
        // The timestamp is stored before initialize, so even a failed initialize blocks retries
        // for the next 2 seconds.
        timestampStart = now;

        try {
            //初始化push
            PushClient.getInstance(context).initialize();
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }

        //判断手机是否支持VIVO推送
        if(!PushClient.getInstance(context).isSupport()){
            Log.w(TAG,"本手机不支持VIVO推送");
        }

        // 打开push开关
        PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                // 开关状态处理， 0代表成功
                String result=Thread.currentThread().getName()+" ";
                if(state==0){
                    result+="turnOnPush Complete";
                    Log.i(TAG,result);
                    // The id is fetched from the client at this point. If it is null, the bind is
                    // reported as an error even though the state was 0.
                    String regId = PushClient.getInstance(context).getRegId();
                    if(regId!=null){
                        registID=regId;
                        Log.w(TAG,"注册ViVoPush服务成功：getRegId="+regId);
                        if(listener !=null)
                        listener.onBind(OSUtils.ROM_TYPE.ViVO_FuntouchOS,registID);
                    }else{
                        if(listener !=null)
                            listener.onBindError(OSUtils.ROM_TYPE.ViVO_FuntouchOS,
                                "ViVo推送，注册失败. registID is null, code="+state+",msg="+result);
                    }
                }else{
                    result+="turnOnPush failed:"+state;
                    Log.e(TAG,result);
                    if(listener !=null)
                        listener.onBindError(OSUtils.ROM_TYPE.ViVO_FuntouchOS,
                                "ViVo推送，注册失败, code="+state+",msg="+result);

                }

                Log.d(TAG,result);
            }
        });

        return true;
    }

    /**
     * Stricter than startPush's check: API level below 15 fails at once. The manufacturer must be
     * "vivo", or the brand must contain "vivo" or "iqoo"; for example, manufacturer "vivo" with
     * brand "iQOO" passes. Only then does it defer to the client's isSupport.
     */
    public boolean  isSupport(Context context){

        if(Build.VERSION.SDK_INT<15){
            return false;
        }
        String re=Build.BRAND.toLowerCase();
        if(!Build.MANUFACTURER.toLowerCase().equals("vivo")
                &&!re.contains("vivo")
                &&!re.contains("iqoo")
                ) {
            return false;
        }
        return PushClient.getInstance(context).isSupport();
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
        if(alais==null || alais.size()==0){
            return false;
        }
        return false;
    }


    @Override
    public void setTags(List<String> tags,OnCallbackAboutTopicTag onCallbackListTag){
        // Null or empty lists are reported as a failed add with action "invalid tag".
        if(tags==null || tags.size()==0){
            onResultAddTag(false,"invalid tag",  onCallbackListTag);
            return;
        }

    }

    @Override
    public void addTag(String tag,  OnCallbackAboutTopicTag onCallbackListTag){
        if(tag==null || tag.length()==0){
            onResultAddTag(false,"invalid tag",  onCallbackListTag);
            return;
        }

    }


    @Override
    public void deleteTag(String tag, OnCallbackAboutTopicTag onCallbackListTag) {
        // Invalid tags go to the delete callback rather than the add callback.
        if(tag==null || tag.length()==0){
            onResultDeleteTag(false,"invalid tag",   onCallbackListTag);
            return;
        }

    }


    @Override
    public void getAllTag( OnCallbackAboutTopicTag onCallbackListTag) {

    }


    @Override
    public void setOnCallbackAboutTopicTag(OnCallbackAboutTopicTag onCallbackListTag){

    }

}
