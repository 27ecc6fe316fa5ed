/*
 * Implements ZYITPushSDKDao for Meizu Flyme push. startPush resolves the app credentials, checks
 * the device brand and registers through PushManager, keeping appId and appKey for the later tag
 * requests, so startPush must run before any tag method. Each tag request works in two steps: it
 * first records what is pending in ZYITMeizuPushMessageReceiver's static state, then sends the
 * matching PushManager request. The answer arrives later in that receiver's onSubTagsStatus, which
 * calls the callback. Empty input is answered at once through the local onResult helpers instead.
 */
package com.norterix.pushsdk.meizu;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.util.MzSystemUtils;
import com.norterix.pushsdk.AllPushSDKValues;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.OnCallbackAboutTopicTag;
import com.norterix.pushsdk.ZYITPushMessageListener;
import com.norterix.pushsdk.ZYITPushSDKDao;

import java.util.List;

public class PushMeizuUtil implements ZYITPushSDKDao {

    private static final String TAG = PushMeizuUtil.class.getSimpleName();
    private static final int REQ_CODE_INIT_APIKEY_PhoneState = 1;
    private Context context;
    private String appId;
    private String appKey;
    private String registID;
    private ZYITPushMessageListener listener;

    public PushMeizuUtil(Context context) {

        this.context = context;
    }

    @Override
    public boolean startPush() {

        // This only logs; the check that actually stops startup is the brand check further down.
        if (!OSUtils.getRomType().equals(OSUtils.ROM_TYPE.MeiZu_FLYME)) {// 判断当前手机是否不是魅族系统，如果是则提示
            Log.e(TAG, "OS No Meizu Flyme  ");
        }

        String mzAppId = InternalZYITPushMessageListener.getInstance().getMetaData(context, "MEIZU_APP_ID");
        String mzAppKey = InternalZYITPushMessageListener.getInstance().getMetaData(context, "MEIZU_APP_KEY");
        // Manifest meta-data wins. The AllPushSDKValues pair is used only when the app id is null,
        // empty or the literal string "null", and the key is replaced together with the id, so a
        // manifest key without an id is discarded.
        if (mzAppId == null || mzAppId.length() == 0 || "null".equals(mzAppId)) {
            mzAppId = AllPushSDKValues.getInstance().getMeizuAppId();
            mzAppKey = AllPushSDKValues.getInstance().getMeizuAppKey();
        }

        this.appId = mzAppId;
        this.appKey = mzAppKey;

        // Must be set before startPushImpl, which reports bind success or failure through it.
        listener = InternalZYITPushMessageListener.getInstance();


        if (!MzSystemUtils.isBrandMeizu(context)) {
            Log.e(TAG, "please invoke checkPush on meizu device Build-in FlymeOS");
            return false;
        }

        if (appId == null || appKey == null) {
            Log.w(TAG, "invalid push appId");
            return false;
        }


        startPushImpl();

        Log.d(TAG, "start Meizu pushID:" + PushManager.getPushId(context));

        return true;

    }

    /**
     * These helpers answer invalid input straight to the caller's callback without going through
     * the receiver; a null callback turns them into no-ops.
     */
    void onResultAddTag(boolean success, String msg, OnCallbackAboutTopicTag onCallbackAboutTopicTag) {
        if (onCallbackAboutTopicTag != null) {
            onCallbackAboutTopicTag.onResultAddTag(success, msg);
        }
    }

    void onResultDeleteTag(boolean success, String msg, OnCallbackAboutTopicTag onCallbackAboutTopicTag) {
        if (onCallbackAboutTopicTag != null) {
            onCallbackAboutTopicTag.onResultDeleteTag(success, msg);
        }
    }

    void onResultListTag(List<String> tags, OnCallbackAboutTopicTag onCallbackAboutTopicTag) {
        if (onCallbackAboutTopicTag != null) {
            onCallbackAboutTopicTag.onResultListTag(tags);
        }
    }


    @Override
    public void setOnCallbackAboutTopicTag(OnCallbackAboutTopicTag onCallbackAboutTopicTag) {
        // The callback lives in a static field of the receiver, so it is shared by every
        // PushMeizuUtil instance and replaced by each later tag request.
        ZYITMeizuPushMessageReceiver.onCallbackAboutTopicTag = onCallbackAboutTopicTag;
    }


    @Override
    public void setTags(List<String> tags, OnCallbackAboutTopicTag onCallbackAboutTopicTag) {
        if (tags == null || tags.size() == 0) {
            onResultAddTag(false, "invalid tag", onCallbackAboutTopicTag);
            return;
        }

        if (tags != null) {
            // The tags go out as one comma-separated request, as the receiver keeps only one
            // pending add, so one status answers for all of them.
            addTag(TextUtils.join(",", tags), onCallbackAboutTopicTag);
        }
    }

    @Override
    public void addTag(String tag, OnCallbackAboutTopicTag onCallbackAboutTopicTag) {
        if (tag == null || tag.length() == 0) {
            onResultAddTag(false, "invalid tag", onCallbackAboutTopicTag);
            return;
        }

        ZYITMeizuPushMessageReceiver.onCallbackAboutTopicTag = onCallbackAboutTopicTag;
        // The pending add must be recorded before subScribeTags is sent, because onSubTagsStatus
        // reads addTag and the op bits to decide what to report. A comma-joined string is checked
        // one tag at a time when the answer comes back.
        ZYITMeizuPushMessageReceiver.readyAddTag(tag, onCallbackAboutTopicTag);
        PushManager.subScribeTags(context, appId, appKey, null, tag);
    }

    @Override
    public void deleteTag(String tag, OnCallbackAboutTopicTag onCallbackAboutTopicTag) {
        if (tag == null || tag.length() == 0) {
            onResultDeleteTag(false, "invalid tag", onCallbackAboutTopicTag);
            return;
        }

        // Same order as addTag: the delete is marked pending first so that onSubTagsStatus reports
        // it.
        ZYITMeizuPushMessageReceiver.readyDeleteTag(tag, onCallbackAboutTopicTag);
        PushManager.unSubScribeTags(context, appId, appKey, null, tag);
    }

    @Override
    public boolean setAlias(List<String> aliasList, OnCallbackAboutTopicTag onCallbackAboutTopicTag) {
        if (aliasList == null || aliasList.size() == 0) {
            return false;
        } else {

            return true;
        }
    }

    @Override
    public void getAllTag(OnCallbackAboutTopicTag onCallbackAboutTopicTag) {

        // There is nothing to validate here; the tag list arrives later through onSubTagsStatus as
        // onResultListTag.
        ZYITMeizuPushMessageReceiver.readyGetTags(onCallbackAboutTopicTag);

        PushManager.checkSubScribeTags(context, appId, appKey, null);
    }


    private String getPushId() {
        String pushId = null;
        try {
            pushId = PushManager.getPushId(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pushId;
    }

    /**
     * Unregisters first and then registers again. If getPushId returns null right after that,
     * nothing is reported from here, and onRegisterStatus in the receiver also calls onBind when
     * the registration answer arrives.
     */
    private void startPushImpl() {
        try {
            PushManager.unRegister(context, appId, appKey);
            PushManager.register(context, appId, appKey);

            String pushid = PushManager.getPushId(context);// 在魅族注册推送的设备唯一识别码PUSHID
            if (pushid != null) {
                if (listener != null) {
                    listener.onBind(OSUtils.ROM_TYPE.MeiZu_FLYME, pushid);
                }
            }


        } catch (Exception e) {
            // Any exception from these PushManager calls becomes an onBindError, with the
            // exception text appended.
            e.printStackTrace();
            if (listener != null) {
                listener.onBindError(
                        OSUtils.ROM_TYPE.MeiZu_FLYME, "get meizu pushID failed, "
                                + e);
            }
        }

    }


}
