/*
 * Keeps one process-wide object that picks a push backend for the device ROM, tracks which push
 * client has actually registered, and manages notification channels and message listeners around
 * it. getInstance creates the object; once a Context is supplied, init builds one util per backend
 * and copies credentials from string resources into the shared AllPushSDKValues. startPush records
 * the requested type in requestOSType and starts the matching vendor util, or falls back to
 * pushBaiduUtil. For a vendor start it arms a main-looper timeout, then binds an AIDL service.
 * Results arrive through setPushOSTypeWithClientID, which sets pushClientOSType and the client ID
 * and, when the type changes, creates notification channels and syncs Baidu notification builders.
 * The tag methods, shouldWaitRequestOs and the timeout all read pushClientOSType, so they depend
 * on that callback having run.
 */
package com.norterix.pushsdk;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.norterix.pushsdk.aidl.IAidlService;
import com.norterix.pushsdk.aidl.ICallback;
import com.norterix.pushsdk.baidu.PushBaiduUtil;
import com.norterix.pushsdk.googlefcm.PushGoogleFCMUtil;
import com.norterix.pushsdk.huawei.PushHuaWeiUtil;
import com.norterix.pushsdk.meizu.PushMeizuUtil;
import com.norterix.pushsdk.oppo.PushOppoUtil;
import com.norterix.pushsdk.vivo.PushVivoUtil;
import com.norterix.pushsdk.xiaomi.PushXiaoMiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Only the static instance field holds the object, and most methods return at once while context
 * is null, so get the instance with a Context before calling startPush.
 */
public class ZYITPushUtils {

    private final String TAG = "ZYITPushUtils";
    private PushBaiduUtil pushBaiduUtil;

    private PushGoogleFCMUtil pushGoogleFCMUtil;
    private PushHuaWeiUtil pushHuaWeiUtil;
    private PushXiaoMiUtil pushXiaoMiUtil;
    private PushOppoUtil pushOppoUtil;
    private PushVivoUtil pushVivoUtil;
    private PushMeizuUtil pushMeizuUtil;

    private AllPushSDKValues allPushSDK;
    /**
     * Type reported by a push client that has registered, set only through
     * setPushOSTypeWithClientID; it stays null until then, which makes getPushUtil return null.
     */
    private OSUtils.ROM_TYPE pushClientOSType;
    private boolean hadRegistNotifitionChannel = false;
    /**
     * Type that startPush or a startPush* method asked for; it starts as OTHER, so the comparisons
     * in runnableTimeout and shouldWaitRequestOs never see null here.
     */
    private OSUtils.ROM_TYPE requestOSType = OSUtils.ROM_TYPE.OTHER;
    /**
     * callRingName names a raw resource used as the call-channel sound; processName and processPID
     * are filled by getCurrentProcessNameByActivityManager and added to every broadcast.
     */
    private String callRingName = "ring", processName;
    /**
     * A callRingId of 0 means the raw resource has not been resolved yet.
     */
    private int callRingId = 0, processPID = 0;

    /**
     * A plain ArrayList with no synchronization; runnableTimeout iterates it on the main looper.
     */
    private List<ZYITPushMessageListener> msgListeners = new ArrayList<>();
    private InternalZYITPushMessageListener msgInternalListener;
    private boolean shouldForceDefaultPush = false;
    private Context context;
    private String pushClientID;
    /**
     * In milliseconds; values of 3000 or less are replaced by 12000 when the timer is posted.
     */
    private int timeoutStartPush = 12000;

    /**
     * Created lazily on the main looper by checkStartPushTimeout.
     */
    private Handler handler;
    /**
     * Keeps the last client ID for each type, so IDs from earlier registrations survive a later
     * type change.
     */
    private HashMap<OSUtils.ROM_TYPE, String> pushClientIDs = new HashMap<OSUtils.ROM_TYPE, String>();

    /**
     * Non-null only while the AIDL service is connected; startPush checks it so it does not bind
     * twice.
     */
    private IAidlService mService;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            Log.w(TAG, "aidlService connected.  ");
            mService = IAidlService.Stub.asInterface(arg1);
            try {
                mService.setCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.w(TAG, "aidlService disconnected");
            // Clearing the proxy lets the next startPush bind again.
            mService = null;
        }
    };

    private ICallback mCallback = new ICallback.Stub() {
        @Override
        public void back(String key, String msg) throws RemoteException {
            Log.w(TAG, "aidlService callback pushSDK." + key + " " + msg);
        }
    };


    /**
     * The first call creates the object. If that happened without a Context, the first later call
     * that passes one stores it and runs init. A later call with a different Context does not
     * replace one already stored.
     */
    protected static synchronized ZYITPushUtils getInstance(Context context, AllPushSDKValues allPushSDKValues) {
        if (instance == null) {
            instance = new ZYITPushUtils(context, allPushSDKValues);
        }
        if (instance != null && context != null && instance.context == null) {
            instance.context = context;
            instance.init();
        }
        return instance;
    }

    private ZYITPushUtils(Context context, AllPushSDKValues allPushSDKValues) {
        instance = this;
        if (context != null) {
            this.context = context;
            init();
        }
    }

    private static ZYITPushUtils instance;

    public static synchronized ZYITPushUtils getInstance(Context context) {
        return getInstance(context, null);
    }

    public static synchronized ZYITPushUtils getInstance() {
        // Passes a null Context, so this call never initializes; before any call with a Context it
        // returns an object whose startPush returns at once.
        return getInstance(null);
    }

    private void init() {
        // allPushSDK is assigned only in this method, so a non-null value means the utils already
        // exist; init therefore does its work at most once.
        if (allPushSDK != null) {
            return;
        }

        if (null == allPushSDK) {
            allPushSDK = AllPushSDKValues.getInstance();
        }

        if (context != null) {
            this.context = context;

            msgInternalListener = new InternalZYITPushMessageListener();

            pushBaiduUtil = new PushBaiduUtil(this.context);
            pushGoogleFCMUtil = new PushGoogleFCMUtil(this.context);

            pushHuaWeiUtil = new PushHuaWeiUtil(this.context);
            pushXiaoMiUtil = new PushXiaoMiUtil(this.context);
            pushOppoUtil = new PushOppoUtil(this.context);
            pushVivoUtil = new PushVivoUtil(this.context);
            pushMeizuUtil = new PushMeizuUtil(this.context);

            // Credentials come from string resources and overwrite whatever the shared
            // AllPushSDKValues held.
            if (allPushSDK != null) {
                allPushSDK.oppoAppKey = this.context.getString(R.string.OPPO_APP_KEY);
                allPushSDK.oppoAppSecret = this.context.getString(R.string.OPPO_APP_SECRET);

                allPushSDK.xiaomiAppId = this.context.getString(R.string.MI_APP_ID);
                allPushSDK.xiaomiAppKey = this.context.getString(R.string.MI_APP_KEY);

                allPushSDK.meizuAppId = this.context.getString(R.string.MEIZU_APP_ID);
                allPushSDK.meizuAppKey = this.context.getString(R.string.MEIZU_APP_KEY);

                allPushSDK.vivoAppId = this.context.getString(R.string.VIVO_APP_ID);
                allPushSDK.vivoAppKey = this.context.getString(R.string.VIVO_APP_KEY);

                allPushSDK.baiduAppKey = this.context.getString(R.string.BAIDU_APP_KEY);

                allPushSDK.huaweiAppId = this.context.getString(R.string.HUAWEI_APP_ID);
            }

            Log.i(TAG, this + ": init. Push SDK Util params:(context,allPushSDKValues):" + context);

        }

    }


    public static String getCurrentProcessNameByActivityManager(Context context) {

        // Matches this process's pid against the running-process list. It returns null when the
        // ActivityManager, the list or a matching entry is missing, and in those cases processPID
        // and processName keep their old values.
        int pid = android.os.Process.myPid();


        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (mActivityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses();

            if (list != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : list) {

                    if (appProcess.pid == pid) {
                        if (instance != null) {
                            instance.processPID = pid;
                            instance.processName = appProcess.processName;
                        }
                        System.out.println("process mypid=" + appProcess.processName + " " + appProcess.pid);
                        return appProcess.processName;
                    }
                }

            }

        }
        return null;
    }


    /**
     * Duplicates are detected with equals, so adding the same listener twice keeps a single entry.
     */
    public void addListener(ZYITPushMessageListener listener) {
        if (!msgListeners.contains(listener)) {
            msgListeners.add(listener);
        }
    }

    public void removeListener(ZYITPushMessageListener listener) {
        if (msgListeners.contains(listener)) {
            msgListeners.remove(listener);
        }
    }

    public void clearAllListener() {
        msgListeners.clear();
    }

    /**
     * Returns the live list, so changes the caller makes affect which listeners receive timeout
     * errors.
     */
    public List<ZYITPushMessageListener> getMsgListeners() {
        return msgListeners;
    }

    public OSUtils.ROM_TYPE getPushClientOSType() {
        return pushClientOSType;
    }

    /**
     * Stores the push OS type and its client ID; registers notification channels when the OS type changes.
     *
     * @param type
     * @param clientID
     */
    protected void setPushOSTypeWithClientID(OSUtils.ROM_TYPE type, String clientID) {
        // needReset is true only for a non-null type that differs from the current one. For
        // example, with Other_Baidu current, an incoming HuaWei_EMUI registers channels, and a
        // repeated HuaWei_EMUI registers nothing.
        boolean needReset = false;
        if (type != null && !type.equals(this.pushClientOSType)) {
            needReset = true;
        }

        // A null type still overwrites the current type and ID, but it is not added to
        // pushClientIDs.
        this.pushClientOSType = type;
        this.pushClientID = clientID;

        if (needReset) {
            // The type is stored first because registChannels and updateBaiduNotificationBuilder
            // read pushClientOSType.
            registChannelForOS(type.type());
        }

        if (type != null) {
            pushClientIDs.put(type, clientID);
        }
    }

    public String getPushClientID() {
        return pushClientID;
    }

    public HashMap<OSUtils.ROM_TYPE, String> getPushClientIDs() {
        return pushClientIDs;
    }

    public void setShouldForceDefaultPush(boolean type) {
        this.shouldForceDefaultPush = type;
    }

    public boolean isShouldForceDefaultPush() {
        return this.shouldForceDefaultPush;
    }

    /**
     * Reads a meta-data value from the application's manifest.
     *
     * @param metaKey
     * @return
     */
    public String getMetaValue(String metaKey) {
        // Returns null without a context or key, when the package lookup fails, or when the
        // manifest has no meta-data.
        if (context == null || metaKey == null) {
            return null;
        }
        String metaValue = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                // String.valueOf turns a key missing from existing metaData into the text "null"
                // rather than null, and turns a numeric value into its decimal text.
                metaValue = String.valueOf(appInfo.metaData.get(metaKey));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaValue;
    }

    /**
     * Starts the vendor push matching the device ROM and falls back to Baidu push
     * when none was started. Also binds the AIDL service outside the main app process.
     */
    public void startPush() {

        // Needs a context and the values that init sets; without them nothing starts and no timer
        // is armed.
        if (context == null) {
            return;
        }
        if (null == allPushSDK) {
            return;
        }

        // getRomType decides which vendor util is tried; only the five types in this chain start a
        // vendor util.
        OSUtils.ROM_TYPE type = OSUtils.getRomType();
        boolean hasStart = false;
        boolean hasOS = false;

        // An exception from a vendor util is caught and leaves hasStart false, which sends control
        // to the fallback below.
        try {
            if (type.equals(OSUtils.ROM_TYPE.HuaWei_EMUI)) {
                hasOS = true;
                hasStart = pushHuaWeiUtil.startPush();
            } else if (type.equals(OSUtils.ROM_TYPE.XiaoMi_MIUI)) {
                hasOS = true;
                hasStart = pushXiaoMiUtil.startPush();
            } else if (type.equals(OSUtils.ROM_TYPE.OPPO_ColorOS)) {
                hasOS = true;
                hasStart = pushOppoUtil.startPush();
            } else if (type.equals(OSUtils.ROM_TYPE.ViVO_FuntouchOS)) {
                hasOS = true;
                hasStart = pushVivoUtil.startPush();
            } else if (type.equals(OSUtils.ROM_TYPE.MeiZu_FLYME)) {
                hasOS = true;
                hasStart = pushMeizuUtil.startPush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // For example, on a HuaWei_EMUI device whose util returns false, the Baidu util starts,
        // requestOSType becomes Other_Baidu and no timer is armed. If it returns true,
        // requestOSType is HuaWei_EMUI and the timer starts. Other_Google or any unlisted type
        // also leads to the Baidu util.
        if (!hasStart || type.equals(OSUtils.ROM_TYPE.OTHER)) {
            pushBaiduUtil.startPush();
            requestOSType = OSUtils.ROM_TYPE.Other_Baidu;
        } else {
            requestOSType = type;
            // the vendor push has to bind in time, otherwise listeners get a bind error
            checkStartPushTimeout();
        }
        Log.w(TAG, this + " \u542f\u52a8\u63a8\u9001\u670d\u52a1\uff0chasStart=" + hasStart + ",hasOS=" + hasOS + ",type=" + type);


        try {
            // The call also caches the process name and pid on the object, and
            // sendBroadcastAboutPush adds them to every broadcast.
            String pName = getCurrentProcessNameByActivityManager(context);

            String packageNameWithTwo = "com.garvira";

            // The AIDL service is started and bound only from processes other than "com.garvira",
            // and only while no connection is held. Starting it before binding keeps it alive
            // independently of this binding.
            if (!packageNameWithTwo.equals(pName) && mService == null) {
                Log.w(TAG, (pName + " \u542f\u52a8AIDL\u670d\u52a1\u3002\u3002aidlService"));
                Intent intent = new Intent();
                intent.setAction("com.norterix.pushsdk.aidl.AidlService");
                intent.setPackage("com.norterix.pushsdk.aidl");
                context.startService(intent);
                context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets requestOSType without arming a timer; a timer still pending from startPush then sees
     * Other_Baidu and stays silent when it fires.
     */
    public void startPushDefault() {
        Log.w(TAG, "start PushSDK default");
        if (context == null) return;
        pushBaiduUtil.startPush();
        requestOSType = OSUtils.ROM_TYPE.Other_Baidu;
    }

    public void stopPushDefault() {
        Log.w(TAG, "stop PushSDK default");
        if (context == null) return;
        pushBaiduUtil.stopPush();
    }

    /**
     * runnableTimeout does not exclude Other_Google, so a timer still pending from startPush
     * reports a bind error for it unless that client has registered by then.
     */
    public void startPushGoogle() {
        Log.w(TAG, "start PushSDK for google");
        if (context == null) return;
        pushGoogleFCMUtil.startPush();
        requestOSType = OSUtils.ROM_TYPE.Other_Google;
    }


    public boolean shouldWaitRequestOs(OSUtils.ROM_TYPE nowRomType) {
        // Returns false only when the registered type matches the requested one and the client ID
        // is longer than three characters. For example, with both types XiaoMi_MIUI, the ID "abcd"
        // gives false; the ID "abc", or a registered type of Other_Baidu, gives true.
        if (requestOSType.equals(pushClientOSType) && pushClientID != null && pushClientID.length() > 3) {
            Log.d(TAG, "request:" + requestOSType + "/now:" + pushClientOSType + " shouldWaitRequestOs? return false..." + new Date());
            return false;
        }
        Log.d(TAG, "request:" + requestOSType + "/now:" + pushClientOSType + " shouldWaitRequestOs? return true..." + new Date());
        return true;
    }

    public String getRequestOSType() {
        return requestOSType.type();
    }

    // Reports a bind error to the listeners when the requested vendor push has not become active in time
    Runnable runnableTimeout = new Runnable() {
        @Override
        public void run() {
            // Stays silent when Baidu or OTHER was requested, or when the requested type has
            // registered; otherwise every listener gets onBindError with the requested type.
            if (!requestOSType.equals(OSUtils.ROM_TYPE.Other_Baidu) && !requestOSType.equals(OSUtils.ROM_TYPE.OTHER) && !requestOSType.equals(pushClientOSType)) {
                Log.e(TAG, "request:" + requestOSType + "/now:" + pushClientOSType + "....os push timeout, to retry start baidu push..." + new Date());
                List<ZYITPushMessageListener> listeners = getMsgListeners();
                if (listeners != null && listeners.size() > 0) {
                    for (ZYITPushMessageListener listener : listeners) {
                        listener.onBindError(requestOSType, "timeout " + timeoutStartPush + "ms");
                    }
                }
            }

        }
    };


    /**
     * Takes effect at the next checkStartPushTimeout; a timer already posted keeps its delay.
     */
    public void setTimeoutStartPush(int timeout) {
        timeoutStartPush = timeout;
    }

    public int getTimeoutStartPush() {
        return timeoutStartPush;
    }

    private void checkStartPushTimeout() {
        if (context != null) {
            if (handler == null) {
                handler = new Handler(context.getMainLooper());
            }

            // Removing the earlier post first means repeated starts keep one pending timer,
            // restarted from now.
            handler.removeCallbacks(runnableTimeout);
            Log.w(TAG, "request:" + requestOSType + "/now:" + pushClientOSType + " checkStartPushTimeout..." + new Date());
            // For example, a timeout of 5000 waits 5 s, while 2000 or 3000 is replaced by 12000.
            handler.postDelayed(runnableTimeout, timeoutStartPush > 3000 ? timeoutStartPush : 12000);//12s
        }
    }

    /**
     * Whether the configured language looks Chinese.
     *
     * @return
     */
    public boolean isChina() {
        try {
            // Looks for the substrings zh, cn or tw in the language code, so "zh" gives true and
            // "en" gives false; any exception, including a null context, also returns true.
            String lan = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
            if (lan.indexOf("zh") >= 0 || lan.indexOf("cn") >= 0 || lan.indexOf("tw") >= 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Returns the push util that manages tags for the current push OS type.
     *
     * @return
     */
    private ZYITPushSDKDao getPushUtil() {
        // Other_Google, OTHER and a null type return null, so the tag methods below do nothing for
        // them and never invoke the callback.
        if (OSUtils.ROM_TYPE.HuaWei_EMUI.equals(pushClientOSType)) {
            return pushHuaWeiUtil;
        } else if (OSUtils.ROM_TYPE.XiaoMi_MIUI.equals(pushClientOSType)) {
            return pushXiaoMiUtil;
        } else if (OSUtils.ROM_TYPE.OPPO_ColorOS.equals(pushClientOSType)) {
            return pushOppoUtil;
        } else if (OSUtils.ROM_TYPE.ViVO_FuntouchOS.equals(pushClientOSType)) {
            return pushVivoUtil;
        } else if (OSUtils.ROM_TYPE.MeiZu_FLYME.equals(pushClientOSType)) {
            return pushMeizuUtil;
        } else if (OSUtils.ROM_TYPE.Other_Baidu.equals(pushClientOSType)) {
            return pushBaiduUtil;
        }
        return null;
    }

    public void addTopicTag(String tag, OnCallbackAboutTopicTag callBack) {
        // Routes by the registered type, not the requested one, so tags cannot be managed before
        // setPushOSTypeWithClientID has run.
        ZYITPushSDKDao util = getPushUtil();
        if (util != null) {
            util.addTag(tag, callBack);
        }
    }

    public void deleteTopicTag(String tag, OnCallbackAboutTopicTag callBack) {
        ZYITPushSDKDao util = getPushUtil();
        if (util != null) {
            util.deleteTag(tag, callBack);
        }
    }

    public void getAllTopicTag(OnCallbackAboutTopicTag callBack) {
        ZYITPushSDKDao util = getPushUtil();
        if (util != null) {
            util.getAllTag(callBack);
        }
    }

    public void setCallRingName(String callRingName) {
        try {
            // Passing 0 forces a lookup; a name with no raw resource yields 0 and leaves both the
            // old name and the old id in place.
            int callRingId = getCallRingId(callRingName, 0);

            if (callRingId != 0) {
                this.callRingName = callRingName;
                this.callRingId = callRingId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCallRingName() {
        return this.callRingName;
    }

    public int getCallRingId(String callRingName, int callRingId) {
        // A non-zero id is returned unchanged without any lookup; getIdentifier returns 0 when no
        // raw resource has that name.
        if (callRingId == 0 && callRingName != null) {
            try {
                callRingId = context.getResources().getIdentifier(callRingName, "raw", context.getPackageName());
                Log.w(TAG, "---find callRingId:" + callRingId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return callRingId;
    }

    // Registers the notification channels used by the given push OS type
    private void registChannelForOS(String type) {
        if (type == null) {
            return;
        }
        // Resolves the ring resource now if it is still 0, so the call channel created below can
        // use it.
        this.callRingId = getCallRingId(callRingName, callRingId);
        boolean isXiaomi = OSUtils.ROM_TYPE.XiaoMi_MIUI.type().equals(type);
        String normalChannel = null;
        String emergencyChannel = null;
        // XiaoMi_MIUI leaves both ids null, so no channel is created, though registChannels still
        // refreshes Baidu builders. HuaWei_EMUI, OPPO_ColorOS, Other_Baidu and Other_Google get
        // channels "1" and "2"; any other type gets only "1".
        if (!isXiaomi) {
            normalChannel = "1";
            if (OSUtils.ROM_TYPE.HuaWei_EMUI.type().equals(type) ||
                    OSUtils.ROM_TYPE.OPPO_ColorOS.type().equals(type) ||
                    OSUtils.ROM_TYPE.Other_Baidu.type().equals(type) ||
                    OSUtils.ROM_TYPE.Other_Google.type().equals(type)) {
                emergencyChannel = "2";
            }
        }

        registChannels(normalChannel, emergencyChannel, callRingId);
    }

    private void registChannels(String normalChannelId, String emergencyChannelId, int callRingResId) {

        String os = pushClientOSType != null ? pushClientOSType.type() : "";

        // When both ids are equal, the channel is registered once as a normal channel rather than
        // twice.
        boolean contains2 = (normalChannelId != null && emergencyChannelId != null && normalChannelId.equals(emergencyChannelId));
        boolean contains1 = normalChannelId != null && normalChannelId.length() > 0;
        boolean contains2none = emergencyChannelId != null && emergencyChannelId.length() > 0;
        if (contains2) {
            // The display name depends on isChina(), but the id is the same either way, so a
            // language change does not add channels.
            registChannelId(normalChannelId, isChina() ? "\u793a\u4f8b\u6d88\u606f" : "ExampleApp", false, 0, os);
        } else {
            if (contains1) {
                registChannelId(normalChannelId, isChina() ? "\u793a\u4f8b\u6d88\u606f" : "ExampleApp", false, 0, os);
            }
            if (contains2none) {
                // Only this second channel is built as a call channel, with a ringtone, lights and
                // vibration.
                registChannelId(emergencyChannelId, isChina() ? "\u793a\u4f8b\u547c\u53eb" : "ExampleApp-Urgent", true, callRingResId, os);
            }
        }

        // Runs even when no channel was created, so existing numeric channels still get Baidu
        // builders.
        updateBaiduNotificationBuilder();
    }

    /**
     * Creates a notification channel (Android 8 and above); call channels get a ringtone and vibration.
     *
     * @param channelId
     * @param channelName
     * @param isUseSoundCallVoip
     * @param callRingResId
     */
    public void registChannelId(String channelId, String channelName, boolean isUseSoundCallVoip, int callRingResId, String os) {
        try {
            // NotificationChannel exists only from API 26; on older versions the method does
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String description = (isUseSoundCallVoip ? "EXAMPLE2 " : "EXAMPLE ") + channelName;

                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                // If a channel with this id already exists, the platform keeps its sound and
                // vibration, so changes to the settings below reach only new installs or new ids.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                channel.setDescription(description);

                if (isUseSoundCallVoip) {
                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    AudioAttributes.Builder builder = new AudioAttributes.Builder();

                    if (callRingResId == 0) {
                        builder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
                        builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
                    } else {
                        try {
                            soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + callRingResId);
                            Log.d(TAG, "uri:" + soundUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        builder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
                        builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
                        builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                        builder.setUsage(AudioAttributes.USAGE_NOTIFICATION);

                    }

                    channel.enableLights(true);
                    channel.setSound(soundUri, builder.build());
                    channel.setImportance(importance);
                    channel.enableVibration(true);
                }

                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBaiduNotificationBuilder(String channelId, String channelName, int ringResId) {
        try {
            // The channel id doubles as the numeric builder id, so "2" gives 2; a non-numeric id
            // throws NumberFormatException, which is caught, and nothing is set.
            int notificationId = Integer.parseInt(channelId);
            pushBaiduUtil.setBaiduNotificationBuilder(notificationId, channelId, channelName, ringResId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Describes the current push client and the app's notification channels, and sets up a Baidu
     * notification builder for every numeric channel id.
     *
     * @return
     */
    public String updateBaiduNotificationBuilder() {
        // Needs a stored context. The returned text summarizes the client and channels, and
        // setting builders is the side effect that registChannels relies on.
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        StringBuilder sbu = new StringBuilder();
        sbu.append("\u5f53\u524d\uff1a" + ZYITPushUtils.getInstance().getPushClientOSType() + "(" + ZYITPushUtils.getInstance().getPushClientID() + ")\u3002");

        sbu.append("\n\u672cAPP\u5df2\u6709Channel\uff1a");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                sbu.append("\n\u3010 ID:" + channel.getId() + ", \u540d\u79f0:" + channel.getName() + (channel.getDescription() != null ? "(" + channel.getDescription() + ")" : "") + "\u3011");
                Log.d(TAG, "NotificationChannel:" + channel.getName() + ", id:" + channel.getId() + ", desc:" + channel.getDescription() + ", level:" + channel.getImportance());
                // matches requires the whole id to be digits, and "0" is excluded, so "1" and "2"
                // get builders while "0" or "miscellaneous" do not; each builder gets ring
                // resource 0.
                if (channel.getId() != null && !"0".equals(channel.getId()) && channel.getName() != null && channel.getId().matches("([\\d]{1,})")) {
                    setBaiduNotificationBuilder(channel.getId(), "" + channel.getName(), 0);
                }
            }
        }

        return sbu.toString();
    }

    public void sendBroadcastAboutPush(Context context, Bundle bundle) {
        // Falls back to the stored context and gives up only when both contexts are null.
        if (this.context == null && context == null) {
            Log.w(TAG, "context is null,can't sendBroadcast:" + bundle);
            return;
        }
        if (context == null) {
            context = this.context;
        }

        Intent intent = new Intent();
        intent.setAction("ZYITPushSDK.sendBroadcast");
        // Setting the package limits delivery to receivers inside this app's own package.
        intent.setPackage(context.getPackageName());
        // Writes into the caller's bundle, which must not be null; processPID is 0 and processName
        // is null until getCurrentProcessNameByActivityManager has found this process.
        bundle.putString("processPID", processPID + "");
        bundle.putString("processName", processName);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
        Log.d(TAG, "sendBroadcast:" + bundle);
    }
}
