/*
 * Wraps the Baidu push SDK behind ZYITPushSDKDao. startPush picks an API key, then starts and
 * resumes Baidu push work. Tag requests are passed to PushManager, and the listener given with
 * each request is told at once whether the request was sent. Baidu's answers arrive later through
 * ZYITBaiduPushReceiver, which reports them to the listener that getAllTag stored in its static
 * field. setBaiduNotificationBuilder registers how Baidu notifications behave for a builder id,
 * and the receiver field only logs what it gets.
 */
package com.norterix.pushsdk.baidu;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.widget.LinearLayout;

import com.baidu.android.pushservice.BasicPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.norterix.pushsdk.AllPushSDKValues;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OnCallbackAboutTopicTag;
import com.norterix.pushsdk.ZYITPushSDKDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 百度推送帮助类
 **/
public class PushBaiduUtil implements ZYITPushSDKDao {
    private static final String TAG = PushBaiduUtil.class.getSimpleName();
    public static String baiduChannelID;
    private Context context;


    /**
     * startPush replaces this value when it finds a key; otherwise this is the value startWork
     * receives.
     */
    private String APP_KEY = "YOUR_BAIDU_API_KEY";
    private static final int REQ_CODE_INIT_APIKEY_Storage = 0;
    private static final int REQ_CODE_INIT_APIKEY_PhoneState = 1;
    private static final int REQ_CODE_INIT_APIKEY_Location = 2;

    private List<String> tags = new ArrayList<>();//注册的标签
    private boolean[] proxySwitchs = new boolean[5];
    private String[] strs = new String[]{
            "华为代理",
            "小米",
            "OPPO",
            "VIVO",
            "魅族"
    };
    private LinearLayout layout;


    public PushBaiduUtil(Context context) {


        this.context = context;
    }

    protected void start() {
        startPushBefore();

    }

    protected void onDestroy() {
        // Unregisters only when hadRegist is set, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered. Clearing the flag first
        // makes a second onDestroy do nothing.
        if (hadRegist) {
            hadRegist = false;
            context.unregisterReceiver(receiver);
        }
    }

    private void startPushImp() {
        closeAll();
        // 0: 以 API key 方式登录
        PushManager.startWork(context.getApplicationContext(), 0,
                APP_KEY);
        PushManager.resumeWork(context);

    }

    public void changeSwitchOne(int i) {
        boolean bb = proxySwitchs[i];
    }

    public void stopPush() {
        // stopWork is called only while Baidu reports push as enabled.
        if (PushManager.isPushEnabled(context)) {
            PushManager.stopWork(context);
        }
    }

    @Override
    public boolean startPush() {
        // Key order: manifest meta-data BAIDU_APP_KEY comes first, then AllPushSDKValues when the
        // meta-data is missing, empty or the literal string "null". For example, meta-data "null"
        // and a configured key "abc" give APP_KEY "abc". If both are null, APP_KEY keeps its field
        // value.
        String appKey = InternalZYITPushMessageListener.getInstance().getMetaData(context, "BAIDU_APP_KEY");
        if (appKey == null || appKey.length() == 0 || "null".equals(appKey)) {
            appKey = AllPushSDKValues.getInstance().getBaiduAppKey();
        }
        Log.d(TAG, (appKey == null ? "invalid" : appKey.length()) + "  startPush baidu appKey=" + appKey + "=" + AllPushSDKValues.getInstance().getBaiduAppKey());
        if (appKey != null) {
            APP_KEY = appKey;
        }
        startPushImp();
        // Returns true whatever the key or the bind outcome; the bind result arrives later in
        // ZYITBaiduPushReceiver.onBind.
        return true;
    }


    /**
     * These three helpers forward to the listener only when it is non-null, so callers may pass
     * null.
     */
    void onResultAddTag(boolean result, String msg, OnCallbackAboutTopicTag onCallbackListTag) {
        if (onCallbackListTag != null) onCallbackListTag.onResultAddTag(result, msg);
    }

    void onResultDeleteTag(boolean result, String msg, OnCallbackAboutTopicTag onCallbackListTag) {
        if (onCallbackListTag != null) onCallbackListTag.onResultDeleteTag(result, msg);
    }

    void onResultListTag(List<String> msg, OnCallbackAboutTopicTag onCallbackListTag) {
        if (onCallbackListTag != null) onCallbackListTag.onResultListTag(msg);
    }

    /**
     * TAG 相关
     */
    @Override
    public void setTags(List<String> tags, OnCallbackAboutTopicTag onCallbackListTag) {
        // A null or empty list is rejected without calling Baidu. Success here only means the
        // request was sent. Baidu's own result reaches ZYITBaiduPushReceiver.onSetTags, which
        // reports to the static listener last stored by getAllTag, if there is one.
        if (tags != null && tags.size() != 0) {
            PushManager.setTags(context, tags);
            onResultAddTag(true, "add tag", onCallbackListTag);
        } else {
            onResultAddTag(false, "invalid tag", onCallbackListTag);
        }
    }

    @Override
    public void addTag(String tag, OnCallbackAboutTopicTag onCallbackListTag) {
        // The single tag goes into a one-element list because PushManager.setTags takes a list. A
        // null or empty tag fails without any request.
        if (tag != null && tag.length() != 0) {
            List<String> list = new ArrayList<>();
            list.add(tag);
            PushManager.setTags(context, list);
            onResultAddTag(true, "add tag", onCallbackListTag);
        } else {
            onResultAddTag(false, "invalid tag", onCallbackListTag);
        }
    }

    @Override
    public void deleteTag(String tag, OnCallbackAboutTopicTag onCallbackListTag) {

        if (tag == null || tag.length() == 0) {
            onResultDeleteTag(false, "invalid tag", onCallbackListTag);
        } else {
            List<String> list = new ArrayList<>();
            list.add(tag);
            // As with adding, true here means the delete request was issued; Baidu's answer comes
            // later through ZYITBaiduPushReceiver.onDelTags.
            PushManager.delTags(context, list);
            onResultDeleteTag(true, "delete tag", onCallbackListTag);
        }
    }

    @Override
    public void getAllTag(OnCallbackAboutTopicTag onCallbackListTag) {
        // Stores the listener statically for the tag callbacks, replacing any earlier one; the list
        // arrives in ZYITBaiduPushReceiver.onListTags.
        ZYITBaiduPushReceiver.onCallbackListTag = onCallbackListTag;
        PushManager.listTags(context);
    }

    /**
     * ALIAS 相关
     */
    @Override
    public boolean setAlias(List<String> alais, OnCallbackAboutTopicTag onCallbackListTag) {
        // Makes no Baidu call; the result only says whether the list had at least one entry.
        if (alais == null || alais.size() == 0) {
            return false;
        }
        return true;
    }

    private void startPushBefore() {


    }

    public void closeAll() {

    }

    public void setBaiduNotificationBuilder(int buildId, String channelId, String channelName, int ringResId) {
        try {
            if (context == null) {
                return;
            }
            Resources r = context.getResources();
            String packageName = context.getPackageName();
            BasicPushNotificationBuilder createBuilder = new BasicPushNotificationBuilder();
            createBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
            createBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            createBuilder.setChannelId(channelId + "");
            createBuilder.setChannelName(channelName);


            if (ringResId != 0) {
                try {
                    Uri packagePic = Uri.parse("android.resource://" + context.getPackageName() + "/" + ringResId);
                    createBuilder.setNotificationSound(packagePic.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            PushManager.setNotificationBuilder(context.getApplicationContext(), buildId, createBuilder);
            Log.d(TAG, channelId + ":" + channelName + "::baidu::   createBuilder.NotificationChannel: create cBuilder:" + createBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOnCallbackAboutTopicTag(OnCallbackAboutTopicTag onCallbackListTag) {
    }

    enum PushType {Single, SomePush, TagPush}

    /**
     * Only logs the action and extras it receives, or "null" for a null intent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String msg = "收到百度云推送的通知：" + ((intent == null) ? "null" : (intent.getAction() + intent.getExtras()));
            Log.e(TAG, msg);
        }

    };
    /**
     * onDestroy reads and clears this flag; it guards the unregister call.
     */
    boolean hadRegist = false;

}
