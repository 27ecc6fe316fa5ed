/*
 * Connects the Heytap (OPPO) push SDK to the ZYITPushSDKDao interface. startPush reads an app key
 * and secret from manifest metadata, falls back to AllPushSDKValues when the key is missing, and
 * stores both in fields. It then calls initData, which initialises HeytapPushManager, checks that
 * the device supports push and calls register with mPushCallback. Registration results arrive
 * later in mPushCallback, which forwards bind success or errors to the
 * InternalZYITPushMessageListener stored by startPush. The tag methods only validate their input
 * and report the result through the optional OnCallbackAboutTopicTag.
 */
package com.norterix.pushsdk.oppo;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.norterix.pushsdk.AllPushSDKValues;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.OnCallbackAboutTopicTag;
import com.norterix.pushsdk.ZYITPushMessageListener;
import com.norterix.pushsdk.ZYITPushSDKDao;

import java.util.List;

public class PushOppoUtil implements ZYITPushSDKDao {
    private String TAG = "hey-OppoPush";
    /**
     * Read only when initData builds its log string; nothing in the shown code reassigns it.
     */
    public String appId = "YOUR_OPPO_APP_ID";
    /**
     * startPush overwrites this with the manifest secret or the AllPushSDKValues secret before
     * initData passes it to register.
     */
    public String appSecret = "YOUR_OPPO_APP_SECRET";
    private Context context;
    //OPPO 后台配置的API接口的标识密钥---appKey
    private String appKey;
    /**
     * Set in startPush just before initData runs, so calls made before startPush see null. Every
     * use checks it for null first.
     */
    private ZYITPushMessageListener listener;

    /**
     * Written by mPushCallback.onRegister when the result code is 0; nothing in this class reads
     * it back.
     */
    private String registID;

    /**
     * The context is kept for every later HeytapPushManager call, for the Toast and for the
     * package-name lookup.
     */
    public PushOppoUtil(Context context) {
        this.context = context;
    }

    @Override
    public boolean startPush() {
         // On ColorOS the SDK is initialised here. On other ROMs only an error is logged, and the
         // support check below decides whether to continue.
         if (OSUtils.getRomType().equals(OSUtils.ROM_TYPE.OPPO_ColorOS)){
             HeytapPushManager.init(context, true);
         }else{
             Log.e(TAG,"OS No OPPO ColorOS  ");
         }
        // Returning here happens before listener is assigned, so no bind error is reported on this
        // path.
        if (!HeytapPushManager.isSupportPush(context)) {
            Log.e(TAG, "OPPO, HeytapPushManager.isSupportPush is false");
            return false;
        }
        String key = InternalZYITPushMessageListener.getInstance().getMetaData(context, "OPPO_APP_KEY");
        String secret = InternalZYITPushMessageListener.getInstance().getMetaData(context, "OPPO_APP_SECRET");
        // manifest 未配置时使用代码中设置的值
        if (key == null || key.length() == 0|| "null".equals(key)) {
            // Key and secret are replaced together, even when only the key was missing. For
            // example, a manifest key of "" with a secret of "abc" makes both come from
            // AllPushSDKValues.
            key = AllPushSDKValues.getInstance().getOppoAppKey();
            secret = AllPushSDKValues.getInstance().getOppoAppSecret();
        }
        appKey=key;
        appSecret=secret;
        listener = InternalZYITPushMessageListener.getInstance();
        // startPush returns whatever initData returns. false means the device is unsupported or an
        // exception occurred while setting up registration.
        return initData();
    }

    /**
     * Null-safe forwarders, so callers may pass no callback. Each one reports on the calling
     * thread.
     */
    void onResultAddTag(boolean bo, String desc, OnCallbackAboutTopicTag onCallbackListTag) {
        if (onCallbackListTag != null)
            onCallbackListTag.onResultAddTag(bo, desc);
    }

    void onResultDeleteTag(boolean boo, String desc, OnCallbackAboutTopicTag onCallbackListTag) {
        if (onCallbackListTag != null)
            onCallbackListTag.onResultDeleteTag(boo, desc);
    }

    void onResultListTag(List<String> listTag, OnCallbackAboutTopicTag onCallbackListTag) {
        if (onCallbackListTag != null)
            onCallbackListTag.onResultListTag(listTag);
    }

    @Override
    public void setOnCallbackAboutTopicTag(OnCallbackAboutTopicTag onCallbackListTag) {

    }

    @Override
    public void setTags(List<String> tags, OnCallbackAboutTopicTag onCallbackListTag) {
        // A null or empty list fails. Otherwise success is reported without calling
        // HeytapPushManager.
        if (tags == null || tags.size() == 0) {
            onResultAddTag(false, "invalid tag", onCallbackListTag);
            return;
        }
        onResultAddTag(true, "add tag", onCallbackListTag);
    }

    @Override
    public void addTag(String tag, OnCallbackAboutTopicTag onCallbackListTag) {
        // A null or empty tag fails. Any other tag is reported as added, with no SDK call.
        if (tag == null || tag.length() == 0) {
            onResultAddTag(false, "invalid tag", onCallbackListTag);
            return;
        }

        onResultAddTag(true, "add tag", onCallbackListTag);

    }

    @Override
    public void deleteTag(String tag, OnCallbackAboutTopicTag onCallbackListTag) {
        if (tag == null || tag.length() == 0) {
            onResultDeleteTag(false, "invalid tag", onCallbackListTag);
            return;
        }

        onResultDeleteTag(true, "delete tag", onCallbackListTag);
    }

    @Override
    public void getAllTag(OnCallbackAboutTopicTag onCallbackListTag) {

    }

    @Override
    public boolean setAlias(List<String> alais, OnCallbackAboutTopicTag onCallbackListTag) {
        if (alais != null && alais.size() == 0){

        }
        return false;
    }

    /**
     * Called from startPush after appKey and appSecret are set. A true result only means register
     * was requested; the real outcome arrives later in mPushCallback.onRegister.
     */
    private boolean initData() {
        try {
            // Runs on every call, including on non-ColorOS ROMs where startPush skipped init.
            HeytapPushManager.init(context, true);
            Log.d(TAG, "OPPO \u521d\u59cb\u5316\u6ce8\u518c, \u8c03\u7528register\u63a5\u53e3\u524d\t, isSupportPush=" + HeytapPushManager.isSupportPush(context) + ", sdkAction=" + HeytapPushManager.getReceiveSdkAction(context)+",id="+HeytapPushManager.getRegisterID());
            //判断当前手机是否是支持PUSH
            if (!HeytapPushManager.isSupportPush(context)) {
                HeytapPushManager.getRegister();
                Log.w(TAG, "\u672c\u624b\u673a\u4e0d\u652f\u6301OPPO\u63a8\u9001");
                Toast.makeText(context, "\u672c\u624b\u673a\u4e0d\u652f\u6301OPPO\u63a8\u9001", Toast.LENGTH_SHORT).show();
                // The failure reaches the listener as a bind error tagged with the ColorOS ROM
                // type, and then false is returned.
                if (listener != null) listener.onBindError(OSUtils.ROM_TYPE.OPPO_ColorOS, "OPPO, HeytapPushManager.isSupportPush is false");
                return false;
            }
            // Registration is asynchronous. mPushCallback later receives onRegister with either
            // the register ID or an error message.
            HeytapPushManager.register(context, appKey, appSecret, mPushCallback);
            // The notification-permission request is issued right after register, on every
            // successful pass.
            HeytapPushManager.requestNotificationPermission();
            String ss = "OPPO AppId="+appId+"\t" + ",AppKey=" + appKey
                    + "(isNull="+"null".equals(appKey)+")"
                    + ",pkg="+context.getPackageName()
                    + ",getSDKVersion=" + HeytapPushManager.getSDKVersionName()
                    +",getPushVersionCode="+HeytapPushManager.getPushVersionCode()
                    ;
            Log.d(TAG, "OPPO \u521d\u59cb\u5316\u6ce8\u518c, \u8c03\u7528register\u63a5\u53e3 \uff1a"+ss);
            // This fallback runs after register was already called with the earlier values, so it
            // only changes the fields afterwards.
            if (appKey == null || appKey.length() == 0|| "null".equals(appKey)) {
                String key = AllPushSDKValues.getInstance().getOppoAppKey();
                String serect = AllPushSDKValues.getInstance().getOppoAppSecret();
                appKey=key;
                appSecret=serect;
                Log.d(TAG, "OPPO \u521d\u59cb\u5316\u6ce8\u518c, \u8c03\u7528register\u63a5\u53e3getOppoAppKey\u540e :AppKey=" + key);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"init error:"+e.getLocalizedMessage());
            // Any exception from the SDK calls or from logging ends in a bind error and false, so
            // initData does not throw to startPush.
            if (listener != null) listener.onBindError(OSUtils.ROM_TYPE.OPPO_ColorOS, "OPPO, start push fail: " + e);
            return false;
        }

    }

    /**
     * A single callback instance is passed to register. It reads the outer listener field when
     * each result arrives.
     */
    private ICallBackResultService mPushCallback = new ICallBackResultService() {
        /**
         * 注册的回调
         *
         * @param code 返回码
         * @param s 注册成功时为 registerId, 失败时为错误信息
         */
        @Override
        public void onRegister(int code, String s) {
            if (code == 0) {
                registID = s;
                if (listener != null) listener.onBind(OSUtils.ROM_TYPE.OPPO_ColorOS, s);
                Log.e(TAG, "\u6ce8\u518c\u6210\u529f, registerId:" + s);
            } else {
                if (listener != null) listener.onBindError(OSUtils.ROM_TYPE.OPPO_ColorOS, "OPPO\u63a8\u9001\uff0c\u6ce8\u518c\u5931\u8d25, code=" + code + ",msg=" + s);
                Log.e(TAG, "\u6ce8\u518c\u5931\u8d25, code=" + code + ",msg=" + s);
            }
            // Push status is queried after every register result, success or failure. The answer
            // returns through onGetPushStatus, which only logs it.
            HeytapPushManager.getPushStatus();
        }

        @Override
        public void onUnRegister(int code) {

        }

        @Override
        public void onGetPushStatus(final int code, int status) {

            // Only code 0 together with status 0 is logged as normal. Any other pair, for example
            // code 0 with status 1, takes the error branch.
            if (code == 0 && status == 0) {
                Log.d(TAG, "Push\u72b6\u6001\u6b63\u5e38, code=" + code + ",status=" + status);
            } else {
                Log.d(TAG, "Push\u72b6\u6001\u9519\u8bef, code=" + code + ",status=" + status);
            }
        }

        @Override
        public void onGetNotificationStatus(final int code, final int status) {
            if (code == 0 && status == 0) {
                Log.d(TAG, "\u901a\u77e5\u72b6\u6001\u6b63\u5e38, code=" + code + ",status=" + status);
            } else {
                Log.d(TAG, "\u901a\u77e5\u72b6\u6001\u9519\u8bef, code=" + code + ",status=" + status);
            }

        }

        @Override
        public void onError(int code, String s) {
            // SDK errors are forwarded to the listener as bind errors, with the code and message
            // included.
            if (listener != null) listener.onBindError(OSUtils.ROM_TYPE.OPPO_ColorOS, "OPPO\u63a8\u9001\uff0conError, code=" + code + ",msg=" + s);
            Log.e(TAG, "onError, code=" + code + ",msg=" + s);
        }

        @Override
        public void onSetPushTime(final int code, final String result) {
            Log.d(TAG, "SetPushTime, code=" + code + ",result:" + result);

        }
    };
    /**
     * 判断是否支持oppo推送
     *
     */
    public boolean isSupport(Context context) {
        // Returns false below API level 19 (KITKAT), before any build fields are read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return false;

        String brand = android.os.Build.BRAND.toLowerCase();
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // Manufacturer or brand must match one of the listed values after lowercasing. For
        // example, BRAND "OPPO" becomes "oppo" and passes.
        if (!(manufacturer.equals("oneplus") || (manufacturer.equals("oppo") || brand.equals("oppo")) || (brand.equals("realme")))) {
            return false;
        }
        // Unlike startPush, this initialises the SDK on any matching device before asking
        // isSupportPush.
        HeytapPushManager.init(context, true);
        if (!HeytapPushManager.isSupportPush(context)) {
            return false;
        }
        return true;
    }
}
