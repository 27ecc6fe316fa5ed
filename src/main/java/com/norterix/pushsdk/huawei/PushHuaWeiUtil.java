/*
 * Starts Huawei Mobile Services push on EMUI devices and maps the SDK's tag operations onto HMS
 * topic subscriptions. startPush checks the ROM type, takes the shared listener and turns HMS
 * auto-init off. It then requests a token on a background thread and turns push on; token results
 * go to the listener through onBind or onBindError. addTag, setTags and deleteTag pass through to
 * toSubscribe and toUnsubscribe, whose results reach the caller's OnCallbackAboutTopicTag through
 * null-checked helpers. isSupport and canHuaWeiPush are separate capability checks that startPush
 * does not call.
 */
package com.norterix.pushsdk.huawei;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiMobileServicesUtil;
import com.huawei.hms.push.HmsMessaging;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.OnCallbackAboutTopicTag;
import com.norterix.pushsdk.ZYITPushMessageListener;
import com.norterix.pushsdk.ZYITPushSDKDao;

import java.lang.reflect.Method;
import java.util.List;

public class PushHuaWeiUtil implements ZYITPushSDKDao {
    private String TAG = "HuawWeiPush";
    /**
     * Set only in startPush; turnON and turnOFF dereference it, so they must not run before
     * startPush has passed the EMUI check.
     */
    HmsMessaging push;
    private Context context;
    /**
     * Null until startPush runs; getToken checks it before each callback.
     */
    private ZYITPushMessageListener listener;
    public PushHuaWeiUtil(Context applicationContext) {
        context = applicationContext;
    }
    @Override
    public boolean startPush() {

        // A non-EMUI ROM returns false at once, leaving push and listener null.
        if (!OSUtils.getRomType().equals(OSUtils.ROM_TYPE.HuaWei_EMUI)) {
            Log.e(TAG, "OS No HuaWei EMUI  ");
            return false;
        }
        listener = InternalZYITPushMessageListener.getInstance();
        push = HmsMessaging.getInstance(context);
        // Auto-init is turned off, and the token is fetched explicitly by getToken instead.
        push.setAutoInitEnabled(false);
        // The token request runs on its own thread while turnOnPush completes asynchronously, so
        // startPush returns true before either result is known.
        getToken();
        turnON();
        return true;
    }

    @Override
    public void setOnCallbackAboutTopicTag(OnCallbackAboutTopicTag onCallbackListTag) {

    }

    void onResultAddTag(boolean bo,String desc,
                        OnCallbackAboutTopicTag onCallbackListTag) {
        if(onCallbackListTag!=null) {
            onCallbackListTag.onResultAddTag(bo, desc);
        }

    }
    void onResultDeleteTag(boolean boo,String desc,
                           OnCallbackAboutTopicTag onCallbackListTag) {
        if(onCallbackListTag!=null) {
            onCallbackListTag.onResultDeleteTag(boo, desc);
        }
    }
    void onResultListTag(List<String> tags,
                         OnCallbackAboutTopicTag onCallbackListTag) {
        if (onCallbackListTag != null) {
            onCallbackListTag.onResultListTag(tags);
        }
    }

    @Override
    public void  setTags(List<String> tags, OnCallbackAboutTopicTag onCallbackListTag) {
        // A null or empty list gives one failed add report and subscribes nothing.
        if(tags==null || tags.size()==0) {
            onResultAddTag(false,"invalid tag",onCallbackListTag);
            return;
        }
        Log.i(TAG, "HuaWei Push toSubscribe:" + tags);
        if(tags!=null) {
            for (String tag : tags) {
                // Unlike addTag, each tag goes straight to toSubscribe, so empty strings inside
                // the list are not rejected here.
                toSubscribe(tag,onCallbackListTag);
            }
        }
    }
    @Override
    public void getAllTag(OnCallbackAboutTopicTag onCallbackListTag) {

    }
    @Override
    public void addTag(String tag, OnCallbackAboutTopicTag onCallbackListTag) {
        if(tag==null|| tag.length()==0) {
            onResultAddTag(false,"invalid tag",onCallbackListTag);
            return;
        }
        toSubscribe(tag,onCallbackListTag);
    }
   @Override
    public void deleteTag(String tag, OnCallbackAboutTopicTag onCallbackListTag) {
       if(tag==null|| tag.length()==0) {
           onResultDeleteTag(false,"invalid tag",onCallbackListTag);
           return;
       }
       toUnsubscribe(tag,onCallbackListTag);
   }

    /**
     * Aliases are not handled on the HMS path; always returns false.
     */
    @Override
    public boolean setAlias(List<String> alais, OnCallbackAboutTopicTag onCallbackListTag) {
        if(alais!=null && alais.size()==0) {

        }
        return false;
    }

    private void getToken() {
        Runnable r=new Runnable() {
            @Override
            public void run() {
                try {
                    // The app id comes from the AppGallery Connect config under the client/app_id
                    // key and is the one passed to getToken.
                    String appId = AGConnectServicesConfig.fromContext(context).getString("client/app_id");
                    InternalZYITPushMessageListener.getInstance().getMetaData(context,"HUAWEI_APP_ID");//配置文件的APPID
                    String useAppId=appId;
                    Log.i(TAG, "to get hms token(appId=" + appId + "，scope=HCM),useAppId=" + useAppId);
                    // HmsInstanceId.getToken blocks while it waits for the token, which is why
                    // this body runs on a new thread rather than on the caller's.
                    String token = HmsInstanceId.getInstance(context).getToken(useAppId, "HCM");
                    Log.w(TAG, "get huawei-hms token: " + token);
                    if (!TextUtils.isEmpty(token)) {
                        Log.d(TAG, "get hms token=" + token);
                        if (listener != null) {
                            listener.onBind(OSUtils.ROM_TYPE.HuaWei_EMUI,token);
                        }
                    } else {
                        RegIdSelfHuaweiPushReceiver.registReceiver(context);
                        token = HmsInstanceId.getInstance(context).getToken(useAppId, "HCM");
                        Log.w(TAG, "retry get huawei-hms token: " + token);
                        if (!TextUtils.isEmpty(token) && listener != null) listener.onBind(OSUtils.ROM_TYPE.HuaWei_EMUI, token);

                    }
                }catch (Exception e) {
                        // Any exception from the config lookup or either getToken call is reported
                        // once through onBindError.
                        if(listener!=null) {
                            listener.onBindError(OSUtils.ROM_TYPE.HuaWei_EMUI,"get huawei token failed, " + e);
                        }
                        Log.e(TAG, "get huawei token failed, " + e);
                    }
                }
        };

        new Thread(r).start();
    }



    public void turnON() {

        // The outcome is only logged; no listener callback is made when push is turned on or fails
        // to.
        push.turnOnPush().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                String msg=Thread.currentThread().getName()+" ";
                if (task.isSuccessful()) {
                    msg = msg+"turnOnPush Complete";
                    Log.i(TAG, msg);
                } else {
                    msg = msg+"turnOnPush failed: ret=" + task.getException().getMessage();
                    Log.e(TAG, msg);
                }

            }
        });
    }

    public void turnOFF() {

        push.turnOffPush().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                String msg = Thread.currentThread().getName() + " ";
                if (task.isSuccessful()) {
                    msg = msg + "turnOffPush Complete";
                    Log.i(TAG, msg);
                } else {
                    msg = msg + "turnOffPush failed: ret=" + task.getException().getMessage();
                    Log.e(TAG, msg);
                }
                Log.d(TAG, msg);
            }

        });
    }

/**
 * Reports through onResultAddTag a message that starts with the topic name followed by the
 * outcome. A synchronous exception from HmsMessaging reports false at once instead of waiting for
 * a task.
 */
public void toSubscribe(final String topic,  OnCallbackAboutTopicTag onCallbackListTag) {
        try {
            HmsMessaging.getInstance(context).subscribe(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
            String msg = "";
            if (task.isSuccessful()) {
                msg = "subscribe topic successfully";
            } else {
                msg = "subscribe topic failed, return value is " + task.getException().getMessage();
            }
            msg = topic + "订阅 " + msg;
            if (task.isSuccessful()) {
                onResultAddTag(true, msg, onCallbackListTag);
                Log.i(TAG, msg);
            } else {
                onResultAddTag(false, msg, onCallbackListTag);
                Log.e(TAG, msg);
            }
            Log.d(TAG, msg);
        }
    });
        }catch (Exception exp) {
            Log.e(TAG, "subscribe failed, catch exception : " + exp.getMessage());
            onResultAddTag(false, "subscribe failed, catch exception : " + exp.getMessage(), onCallbackListTag);
        }
}

    /**
     * Works like toSubscribe but calls unsubscribe and reports through onResultDeleteTag,
     * including when HmsMessaging throws synchronously.
     */
    public void toUnsubscribe(final String topic,  OnCallbackAboutTopicTag onCallbackListTag) {
       try {
           HmsMessaging.getInstance(context).unsubscribe(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                String msg = "";
                if (task.isSuccessful()) {
                   msg = " unsubscribe topic successfully";
                } else {
                    msg = " unsubscribe topic failed, return value is " + task.getException().getMessage();
                }
                msg = topic + "取消订阅 " + msg;
                if (task.isSuccessful()) {
                    Log.i(TAG, msg);
                    onResultDeleteTag(true, msg, onCallbackListTag);
                } else {
                    Log.e(TAG, msg);
                    onResultDeleteTag(false, msg, onCallbackListTag);
                }
                Log.d(TAG, msg);
            }

        });
       }catch (Exception exp) {
           Log.e(TAG, "subscribe failed, catch exception : " + exp.getMessage());
           onResultDeleteTag(false, "unsubscribe failed, catch exception : " + exp.getMessage(), onCallbackListTag);
       }
    }

    /**
     * Needs API level 17 or higher, a manufacturer equal to huawei ignoring case, and an HMS
     * availability status of 0. Any other status is logged and gives false.
     */
    public boolean isSupport(Context appcontext) {
        if (android.os.Build.VERSION.SDK_INT < 17) {
            return false;
        }

        String brand = android.os.Build.MANUFACTURER;

        String  f=brand.toLowerCase();
        if (!f.equals("huawei")) {
            return false;
        }
        int status = HuaweiMobileServicesUtil.isHuaweiMobileServicesAvailable(appcontext);
        boolean support = false;
        switch (status) {
            case 0:
                support = true;
                break;
            default:
                Log.w(TAG, "华为推送不可用 ErrorCode = " + status);
        }

        return support;
    }
    public static Boolean canHuaWeiPush() {
        boolean supported=false;
    try {
        // Reads the ro.build.hw_emui_api_level system property by reflection through
        // android.os.SystemProperties.get. A missing or non-numeric value makes parseInt throw and
        // the method return false.
        Class systemProperties = Class.forName("android.os.SystemProperties");
        Method getMethod = systemProperties.getDeclaredMethod("get", String.class);
        Object prop = getMethod.invoke(systemProperties, "ro.build.hw_emui_api_level");

        int apiLevel = Integer.parseInt((String) prop);

        // The int is widened to double for the comparison, so 5 and above pass: 14 gives true, 4
        // gives false.
        if(apiLevel>=5.0) {
            supported=true;
        }
    } catch (Exception exp) {
        exp.printStackTrace();
        return false;
    }

        return supported;
    }
}
