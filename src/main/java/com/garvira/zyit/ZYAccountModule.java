/*
 * Exposes the app's account, login, WeChat, call-room, firmware-update, payment and device
 * operations to React Native as one bridge module built on IOTSDKModule. Most methods pass their
 * arguments to the account SDK, the call manager or the update API, then settle the JS promise
 * from the asynchronous callback. A 200 retcode resolves, and any other code rejects with that
 * code as a string and the SDK's message. Many IoT and device methods forward straight to the base
 * class. A static instance pointer and a cached user id let other code reach the module and the
 * current user; logins, registration, binding and user-info reads refresh that cache.
 */
package com.garvira.zyit;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.garvira.MainActivity;
import com.garvira.MainApplication;
import com.garvira.R;
import com.garvira.ZYIT;
import com.garvira.wxapi.WXEntryActivity;
import com.garvira.zyit.entity.AllEntityRN;
import com.garvira.zyit.services.ControlDevService;
import com.garvira.zyit.utils.HttpNetUtils;
import com.garvira.zyit.utils.location.LocationMonitorUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.sdk.ZYFotaAPI;
import com.alnolor.sdk.dao.ZYDevUpdateListener;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.ChargeDevPurchase;
import com.alnolor.sdk.entity.ChargeInfoDev;
import com.alnolor.sdk.entity.ChargeInfoSMS;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.alnolor.sdk.entity.ZYAuthUser;
import com.alnolor.sdk.entity.ZYTempUser;
import com.alnolor.sdk.entity.ZYUser;
import com.norterix.watt.ZYITWatt;
import com.norterix.watt.ipcdev.CallManager;
import com.norterix.watt.ipcdev.call.dao.ZYSDKTokenParamsListener;
import com.norterix.watt.ipcdev.call.entity.CallRoom;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Kept as a single reachable instance: the constructor writes itself into a static field, so
 * getAccountModuleInstance returns the module built last, or null before the bridge has built one.
 */
public class ZYAccountModule extends IOTSDKModule {

    /**
     * Name under which React Native registers this module. It is also the log tag in the payment
     * callbacks and the prefix of the purchased-charge debug output.
     */
    private String              NAME       = "ZYAccountModule";
    /**
     * Written by the constructor and read by userId() to reach the live SDK. It stays null until
     * the bridge creates the module.
     */
    private static ZYAccountModule accountModule = null;
    /**
     * Cached id of the signed-in user. It is written by setUserId and by the callbacks of login,
     * registration, WeChat login and binding, and getUserInfo. userId() only falls back to it when
     * the SDK itself reports no id.
     */
    private static String userId = null;
    public static ZYAccountModule getAccountModuleInstance(){
        return accountModule;
    }

    /**
     * Account SDK behind almost every bridge method. It is chosen once in the constructor and
     * never replaced.
     */
    private ZYAccountSDK zySdk;
    /**
     * Call-room client. Its server host and port mirror the SDK's server, set in the constructor
     * and set again when setZotDomain changes the domain.
     */
    private CallManager callManager;
    /**
     * Firmware-update API used by setFotaDomain, checkDevUpdateVersion and setDevUpdateStart.
     */
    private ZYFotaAPI zyFotaAPI;
    public ZYAccountModule(ReactApplicationContext reactContext) {
        super(reactContext);
        accountModule = this;
        // Reuses the SDK the base class already holds when it is an account SDK, so both layers
        // share one instance with one token and server setting. Otherwise the singleton built from
        // the application context is taken.
        if(getZySdk() instanceof ZYAccountSDK) {
            zySdk = (ZYAccountSDK) super.getZySdk();
        }else {
            zySdk = ZYAccountSDK
                    .getZYAccountSDKInstance(reactContext.getApplicationContext());
        }
        // The call manager must talk to the same host and port as the account SDK. That is why the
        // same setServerInfo call is repeated in setZotDomain whenever the domain really changes.
        callManager = ZYITWatt.getCallManager();
        callManager.setServerInfo(false, zySdk.getZotServer(), zySdk.getZotPort(), "call");
        zyFotaAPI = ZYFotaAPI.getInstance(reactContext);

        // The listener reads the token and tenant id from the SDK on each request instead of
        // copying them now. A token refreshed later by goRefreshToken or setZotToken therefore
        // reaches call-room requests without registering the listener again.
        callManager.setListenerZYSDKTokenParams(new ZYSDKTokenParamsListener() {
            @Override
            public String getToken() {
                return zySdk.getZotToken();
            }
            @Override
            public int getTenantId() {
                return zySdk.getZotTenantId();
            }
        });
    }

    /**
     * Prefer the SDK's current user id and fall back to the cached static value, which is all there
     * is before the module is constructed.
     */
    public static String userId(){
        return accountModule == null || accountModule.zySdk.getZotUserId() == null ? userId : accountModule.zySdk.getZotUserId();
    }

    /**
     * Seeds the cached id for code that needs a user before the SDK knows one. A later successful
     * login, registration, binding or getUserInfo overwrites it.
     */
    public static void setUserId(String uid){
        userId = uid;
    }
    @Override
    public String getName() {
        return this.NAME;
    }

    @ReactMethod
    public void requestCall(String url, String method, ReadableMap paramsMap, final Promise promise) {
        HttpNetUtils.getInstance().request(url, method, paramsMap.toHashMap(), new HttpNetUtils.NetListener() {
            @Override
            public void call(String data) {
                if(promise==null) return;
                promise.resolve(data);
            }
        });
    }

    /**
     * Registers a call room and resolves with the server's raw data string whatever isSuccess and
     * retcode say. The JS caller must inspect that string to tell success from failure. Every room
     * method below follows the same pattern.
     */
    @ReactMethod
    public void registRoom(String userId, String roomName, final Promise promise) {
        callManager.registRoom(userId, roomName, new CallManager.OnGetRetcodeListener() {
            @Override
            public void onGetRetcode(boolean isSuccess, int retcode, String desc, String data) {
                if (promise != null) {
                    promise.resolve(data);
                }
            }
        });
    }

    @ReactMethod
    public void unRegistRoom(String roomId, String userId, final Promise promise) {
        callManager.unRegistRoom(roomId, userId, new CallManager.OnGetRetcodeListener() {
            @Override
            public void onGetRetcode(boolean isSuccess, int retcode, String desc, String data) {
                if (promise != null) {
                    promise.resolve(data);
                }
            }
        });
    }

    @ReactMethod
    public void getRoomListByID(String roomId, String userId, final Promise promise) {
        // The parsed CallRoom object is dropped. Only the raw data string reaches JS, which leaves
        // parsing to the JS side.
        callManager.getRoomInfoByID(roomId, userId, new CallManager.OnGetRoomInfoListener() {

            @Override
            public void onGetRoomInfo(boolean isSuccess, int retcode, CallRoom callRoom, String desc, String data) {
                if (promise != null) {
                    promise.resolve(data);
                }
            }
        });
    }

    @ReactMethod
    public void getRoomListByName(String userId, String roomName, final Promise promise) {
        callManager.getRoomInfoByRoomName(userId, roomName, new CallManager.OnGetRoomInfoListener() {
            @Override
            public void onGetRoomInfo(boolean isSuccess, int retcode, CallRoom callRoom, String desc, String data) {
                if (promise != null) {
                    promise.resolve(data);
                }
            }
        });
    }

    @ReactMethod
    public void getRoomListByRoomNames(String userId, final Promise promise) {
        // Asks for the user's rooms together with their detail records, while getRoomListNoChild
        // asks for the rooms without details. Both resolve the raw data string, not the CallRoom
        // list.
        callManager.getRoomListWithDetailInfo(userId, new CallManager.OnGetRoomInfosListener() {
            @Override
            public void onGetRoomInfoList(boolean isSuccess, int retcode, ArrayList<CallRoom> callRoomList, String desc, String data) {
                if (promise != null) {
                    promise.resolve(data);
                }
            }
        });
    }

    @ReactMethod
    public void getRoomListNoChild(String userId, final Promise promise) {
        callManager.getRoomListNoDetailInfo(userId, new CallManager.OnGetRoomInfosListener() {
            @Override
            public void onGetRoomInfoList(boolean isSuccess, int retcode, ArrayList<CallRoom> callRoomList, String desc, String data) {
                if (promise != null) {
                    promise.resolve(data);
                }
            }
        });
    }

    @ReactMethod
    public void updateRoomName(String roomId, String master, String newRoomName, final  Promise promise) {
        // Renames a room as its master. The result is passed through as the raw data string, like
        // the other room calls.
        callManager.updateRoomName(roomId, master, newRoomName, new CallManager.OnGetRetcodeListener() {
            @Override
            public void onGetRetcode(boolean isSuccess, int retcode, String desc, String data) {
                if (promise != null) {
                    promise.resolve(data);
                }
            }
        });
    }

    @ReactMethod
    public void addRoomUser(String user, String roomId, String master, final Promise promise) {
        // The success flag and data are logged after the promise settles, so slave additions can
        // be traced in logcat even when JS ignores the result.
        callManager.addRoomSlave(user, roomId, master,new CallManager.OnGetRetcodeListener() {
            @Override
            public void onGetRetcode(boolean isSuccess, int retcode, String desc, String data) {
                if (promise != null) {
                    promise.resolve(data);
                }
                Log.d("AddSlave", isSuccess+" addSlave:"+data);
            }
        });
    }

    @ReactMethod
    public void deleteRoomUser(String user, String roomId, String master, final Promise promise) {
        callManager.deleteRoomSlave(user, roomId, master,new CallManager.OnGetRetcodeListener() {
            @Override
            public void onGetRetcode(boolean isSuccess, int retcode, String desc, String data) {
                if (promise != null) {
                    promise.resolve(data);
                }
            }
        });
    }

    /**
     * 升级相关
     */

    @ReactMethod
    public void setFotaDomain(String domain, final Promise promise){
        // A null or empty domain keeps whatever domain the update API already has. The promise
        // resolves 200 in both cases, so JS cannot tell whether anything changed.
        if(!TextUtils.isEmpty(domain)){
            zyFotaAPI.setFotaDomain(domain);
        }
        promise.resolve(200);
    }

    @ReactMethod
    public void checkDevUpdateVersion(final String keyhash, final Promise promise){


        // The promise only tells that the check was sent. Results reach JS as emitted events.
        ZYDevUpdateListener listener = new ZYDevUpdateListener() {
            @Override
            public void callCheckDevUpdate(int i, String devKeyhash, boolean isNewest, boolean needForce, String currentV, String newV){
                // The retcode and both versions are logged before any decision, which lets a
                // forced or automatic start be matched to the check that caused it.
                Log.d("ZYAccountModuleFota","callCheckDevUpdate.retcode="+i+",isNewest="+isNewest+",needForce="+needForce+",currentV="+currentV+",newV="+newV+" ,"+devKeyhash);

                // Retcode 1 with a version that is not the newest starts the update at once. It
                // uses the keyhash this method was called with, and no promise.
                if(i == 1 && !isNewest){
                    Log.d("ZYAccountModuleFota","命令设备升级");
                    ZYAccountModule.this.setDevUpdateStart(keyhash, null);
                }
                // Each emitted event carries a func key, check, progress or close, so one JS
                // listener on ZYFotaEventChange can tell the callbacks apart. A check event holds
                // the retcode, the device keyhash, both versions and the newest and force flags.
                WritableMap wm = Arguments.createMap();
                wm.putString("func", "check");
                wm.putInt("retcode", i);
                wm.putString("keyhash", devKeyhash);
                wm.putString("currentVersion", currentV);
                wm.putString("newVersion", newV);
                wm.putBoolean("isNewest", isNewest);
                wm.putBoolean("isForceUpdate", needForce);
                ZYIT.emitEvent(Contants.ZYFotaEventChange, wm);
            }
            @Override
            public void callGetDevUpdateProgress(int i, String devKeyhash, int progress){
                // Progress events carry the device keyhash reported by the API, so JS can route
                // them to the right device when several checks are running.
                Log.d("ZYAccountModuleFota","callGetDevUpdateProgress.retcode="+i+",progress="+progress+" ,"+devKeyhash);
                WritableMap wm = Arguments.createMap();
                wm.putString("func", "progress");
                wm.putInt("retcode", i);
                wm.putString("keyhash", devKeyhash);
                wm.putInt("progress", progress);
                ZYIT.emitEvent(Contants.ZYFotaEventChange, wm);
            }

            @Override
            public void onCloseConnectToFota() {
                Log.d("ZYAccountModuleFota","onCloseConnectFota");
                // A closed connection is reported with retcode -1 and no keyhash, so JS cannot tie
                // it to one device and has to treat it as ending every running update.
                WritableMap wm = Arguments.createMap();
                wm.putString("func", "close");
                wm.putInt("retcode", -1);
                ZYIT.emitEvent(Contants.ZYFotaEventChange, wm);
            }
        };
        // One listener object is handed to both the version check and the progress query, so
        // check, progress and close events all arrive through it and share the single event
        // channel.
        zyFotaAPI.checkDevUpdateVersion(keyhash, listener);
        zyFotaAPI.getDevUpdateProgress(keyhash, listener);
        promise.resolve(200);
    }

    /**
     * Called from JS with a promise and from the check listener with null, which is why the
     * promise is guarded. JS callers get 200 as soon as the start is requested, not when the
     * update finishes.
     */
    @ReactMethod
    public void setDevUpdateStart(final String keyhash, final Promise promise){
        zyFotaAPI.setDevUpdateStart(keyhash);
        if(promise != null) promise.resolve(200);
    }

    @ReactMethod
    public void isSupportedFingerPrint(final Promise promise){
        // Without an activity the answer is false; isSupportedFP only holds that default.
        MainActivity ma = MainActivity.getInstance();
        boolean isSupportedFP = false;
        if(ma!=null){
            boolean a = ma.isSupportedFingerPrint();
            promise.resolve(a);
        }else{
            promise.resolve(isSupportedFP);
        }
    }

    @ReactMethod
    public void isSupportedWechat(final Promise promise){
        // Uses the activity as the WeChat context. isInstallWechatAPP runs the same check with the
        // application context and also catches SDK errors.
        MainActivity ma = MainActivity.getInstance();
        if(ma==null){
            promise.resolve(false);
        }else{
            // 判断是否安装微信
            IWXAPI iwxapi = WXAPIFactory.createWXAPI(ma, Contants.APPID_weiChat, true);
            // The app id is registered before the install check on every call. The promise
            // resolves whether WeChat is installed, and false when no activity exists.
            iwxapi.registerApp(Contants.APPID_weiChat);
            boolean a = iwxapi.isWXAppInstalled();
            promise.resolve(a);
        }
    }
    @ReactMethod
    public void openWechat(final Promise promise){
        // Built from the application instead of an activity, so it works with no activity open.
        // The last argument is false here, while the install checks pass true. Without WeChat
        // installed the promise rejects with code 201.
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(
                MainApplication.getInstance(),
                Contants.APPID_weiChat, false);
        if (!iwxapi.isWXAppInstalled()) {
            promise.reject("201", "no wechat app");
        }else{
            iwxapi.openWXApp();
            promise.resolve(true);
        }
    }
    @ReactMethod
    public void toCallPhonenumber(final String phonenumber){
        // Opens the dialer pre-filled with the number instead of placing the call. The number is
        // appended to the tel: scheme as given and the intent is started from the current
        // MainActivity instance.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+phonenumber));
        MainActivity.getInstance().startActivity(intent);
    }
    @ReactMethod
    public void hadBindFingerPrint(final Promise promise){
        // Resolves false when no activity exists, otherwise the activity's answer about a bound
        // fingerprint.
        MainActivity ma = MainActivity.getInstance();
        if(ma!=null){
            boolean a = ma.hadBindFingerPrint();
            promise.resolve(a);
        }else{
            promise.resolve(false);
        }
    }
    @ReactMethod
    public void hadBindFingerPrintForUserId(final Promise promise){
        // Same as hadBindFingerPrint but asks the activity about a binding for the current user
        // id.
        MainActivity ma = MainActivity.getInstance();
        if(ma!=null){
            boolean a = ma.hadBindFingerPrintForUserId();
            promise.resolve(a);
        }else{
            promise.resolve(false);
        }
    }
    /**
     * The promise is handed to the activity, which settles it once fingerprint registration
     * finishes. Without an activity the promise rejects at once with 201 and no activity.
     * Unregister and fingerprint login below follow the same pattern.
     */
    @ReactMethod
    public void registFingerAccount(String userId, final Promise promise){
        MainActivity ma = MainActivity.getInstance();
        if(ma!=null)
            ma.registFingerAccount(userId, promise);
        else
            promise.reject("201", "no activity");
    }
    @ReactMethod
    public void unregistFingerAccount(final Promise promise){
        MainActivity ma = MainActivity.getInstance();
        if(ma!=null)
            ma.unregistFingerAccount(promise);
        else
            promise.reject("201", "no activity");
    }
    @ReactMethod
    public void loginFingerAccount(final Promise promise){
        MainActivity ma = MainActivity.getInstance();
        if(ma!=null)
            ma.loginFingerAccount(promise);
        else
            promise.reject("201", "no activity");
    }

    @ReactMethod
    public void agreeSecretAPP(final Promise promise){
        // Resolves true only when an activity was there to record the consent, and false when
        // nothing was done.
        MainActivity ma = MainActivity.getInstance();
        if(ma!=null)
            ma.agreeSecretAPP();
        promise.resolve(ma!=null);
    }

    @ReactMethod
    public void exitAPP(final Promise promise){
        // Finishes the main activity when there is one. The result tells JS whether it was
        // finished.
        MainActivity ma = MainActivity.getInstance();
        if(ma!=null)
            ma.finish();
        promise.resolve(ma!=null);
    }

    @ReactMethod
    public void updateRouteName(String rnRouteName){
        // Stores the current JS route name on the activity instance; no promise is returned.
        MainActivity.getInstance().setRnRouteName(rnRouteName);
    }

    @ReactMethod
    public void showLeadImg(){
        // Both lead-image calls do nothing when no activity exists.
        MainActivity ma = MainActivity.getInstance();
        if(ma!=null)
            ma.showLeadImg();
    }

    @ReactMethod
    public void hideLeadImg(){
        MainActivity ma = MainActivity.getInstance();
        if(ma!=null)
            ma.hideLeadImg();
    }

    @ReactMethod
    public int getFullScreenHeight(final Promise promise){
        MainActivity ma = MainActivity.getInstance();
        // Resolves and also returns the height. 0 is reported when no activity exists, so JS must
        // treat 0 as unknown. getScreenHeight and getScreenWidth below work the same way.
        int h = ma==null ? 0 : ma.getFullScreenHeight();
        promise.resolve(h);
        return h;
    }
    @ReactMethod
    public int getScreenHeight(final Promise promise){
        MainActivity ma = MainActivity.getInstance();
        int h = ma==null ? 0 : ma.getScreenHeight();
        promise.resolve(h);
        return h;
    }
    @ReactMethod
    public int getScreenWidth(final Promise promise){
        MainActivity ma = MainActivity.getInstance();
        int h = ma==null ? 0 : ma.getScreenWidth();
        promise.resolve(h);
        return h;
    }
    @ReactMethod
    public void isNotificationEnabled(final Promise promise){
        // Resolves with the util's answer on whether notifications are enabled for the app,
        // checked against the current activity.
        boolean b = NotificationsUtils.isNotificationEnabled(MainActivity.getInstance());
        promise.resolve(b);
    }
    @ReactMethod
    public void openPush(final Promise promise){
        // Makes the same util call as toApplicationInfo. Both resolve true once the settings
        // screen is requested, not when the user changes anything there.
        NotificationsUtils.toApplicationInfo(MainActivity.getInstance());
        promise.resolve(true);
    }

    @ReactMethod
    public void toPermissionSetting(final Promise promise){
        // Opens the permission settings through the util and resolves true as soon as it is
        // requested.
        NotificationsUtils.toPermissionSetting(MainActivity.getInstance());
        promise.resolve(true);
    }

    @ReactMethod
    public void toApplicationInfo(final Promise promise){
        NotificationsUtils.toApplicationInfo(MainActivity.getInstance());
        promise.resolve(true);
    }

    @ReactMethod
    public void toSystemConfig(final Promise promise){
        NotificationsUtils.toSystemConfig(MainActivity.getInstance());
        promise.resolve(true);
    }





    @ReactMethod
    public void goRefreshToken(final Promise promise){
        // Resolves 200 only on retcode 200. Any other code rejects with that code as a string and
        // the SDK's message, which is the pattern of most SDK wrappers below.
        zySdk.goRefreshToken((retcode, retInfo) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject(""+retcode,retInfo);
            }
        });
    }


    /**
     * Maps the JS push string to the SDK enum. A null, empty or android_0 string gives BaiDuCloud,
     * android_1 gives GCM, and any other string gives null. For example login passes null and gets
     * BaiDuCloud, while android_2 sends null on to the SDK.
     */
    private ZYUser.PhonePushEnum getPhonePushEnum(String phonePush){
        ZYUser.PhonePushEnum phonePushEnum = null;
        if(phonePush!=null && phonePush.length()!=0 && !"android_0".equals(phonePush)){
            if("android_1".equals(phonePush)){
                phonePushEnum = ZYUser.PhonePushEnum.GCM;
            }
        }else{
            phonePushEnum = ZYUser.PhonePushEnum.BaiDuCloud;
        }
        return phonePushEnum;
    }

    /**
     * 微信授权登录
     * @param redirectURL
     * @param promise
     */
    @ReactMethod
    public void toWechatOauthLogin(final String redirectURL, final Promise promise){
        // Starts WeChat OAuth through WXEntryActivity. The callback gets the info map that
        // activity builds, and the returned null is the value the listener interface asks for.
        WXEntryActivity.oauth(redirectURL, new WXEntryActivity.ListenerWechatAPI() {
            @Override
            public String callback(HashMap<String, Object> info, boolean isSendSuccess) {
                boolean isFoundCode = false;
                if(info!=null){
                    // A token entry is taken as the OAuth code and chained into wechatOauthLogin
                    // with BaiDuCloud push, the activity's channel id and the application's
                    // language. That call then settles this same promise.
                    if(info.containsKey("token")){
                        String code = (String)info.get("token");
                        isFoundCode = true;
                        wechatOauthLogin(code, ZYUser.PhonePushEnum.BaiDuCloud.getValue(),MainActivity.getInstance().getPushChannelId(), MainApplication.getInstance().getLanguage(), promise);
                    }
                    Object obj = info.get("success");
                    if(obj instanceof Boolean){
                        boolean success = (boolean)obj;
                    }
                }
                // Without a token entry, including a null info map, the promise rejects with 201.
                // The success entry read above does not change the outcome.
                if(!isFoundCode){
                    promise.reject("201","微信授权失败");
                }
                return null;
            }
        });
    }

    /**
     * 微信确认授权登录后回调
     * @param code
     * @param promise
     */
    @ReactMethod
    public void wechatOauthLogin(final String code,String phonePush, String pushChannelId, String appLanguage,
                                 final Promise promise){
        // Login state is captured before the request. The OS push update after success therefore
        // depends on whether the SDK was logged in when the call started, not on its state
        // afterwards.
        final boolean isSDKLogin = zySdk.isSDKLogin();
        // 登录账号后处理推送逻辑
        ZYUser.PhonePushEnum phonePushEnum = getPhonePushEnum(phonePush);
        zySdk.wechatOauthLogin(code,phonePushEnum,pushChannelId,appLanguage,(zyUserToken, retcode, retdesc) -> {
            // Both 200 and 311 count as success. Either one caches the user id and resolves with
            // the token details converted to a JS map.
            if(retcode == 200 || retcode == 311){
                ZYAccountModule.userId = zyUserToken.getUserId();
                WritableMap map = AllEntityRN.createWritableMap(zyUserToken.jsonDetail);
                promise.resolve(map);
                // zySdk is declared as ZYAccountSDK, so the instanceof test holds whenever it is
                // non-null. The push update in practice depends on isSDKLogin.
                if(isSDKLogin && zySdk instanceof ZYAccountSDK){
                    MainApplication.getInstance().modifyOSPush("wechatLogin", true);
                }
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }

    /**
     * 微信获得绑定验证码
     * @param wechatRefreshToken
     * @param account
     * @param password
     * @param promise
     */
    @ReactMethod
    public void wechatGetBindAccountVerify(final String wechatRefreshToken,final String account,final String password
            , String phonePush, String pushChannelId, String appLanguage,
                                           final Promise promise){
        final boolean isSDKLogin = zySdk.isSDKLogin();
        // 获得验证码后处理推送逻辑
        ZYUser.PhonePushEnum phonePushEnum = getPhonePushEnum(phonePush);
        // A null channel id falls back to the activity's push channel. The language goes through
        // unchanged.
        zySdk.wechatGetBindAccountVerify(wechatRefreshToken,account,password,phonePushEnum, pushChannelId != null ? pushChannelId : MainActivity.getInstance().getPushChannelId(), appLanguage,
                (isPhone, userId, retcode, retcodeInfo) -> {
            if(retcode == 200){
                WritableMap map = Arguments.createMap();
                map.putString("userId",userId);
                map.putBoolean("isSendVerifyOK",isPhone);
                promise.resolve(map);
            }else{
                promise.reject("" + retcode,retcodeInfo);
            }
            // The push update runs whenever a user id came back, even on the reject path above,
            // provided the SDK was logged in when the call started.
            if(!TextUtils.isEmpty(userId)){
                if(isSDKLogin && zySdk instanceof ZYAccountSDK){
                    MainApplication.getInstance().modifyOSPush("wechatGetBindAccountVerify", true);
                }
            }
        });
    }

    /**
     * 微信使用手机短信绑定
     * @param wechatRefreshToken
     * @param account   注册APP输入的手机号
     * @param password  注册APP输入的用户密码
     * @param verifyCode  收到的短信验证码
     * @param promise
     */
    @ReactMethod
    public void wechatBindAccount(final String wechatRefreshToken,final String account,final String password
            ,final String verifyCode, String phonePush, String pushChannelId, String appLanguage,
                                  final Promise promise){
        final boolean isSDKLogin = zySdk.isSDKLogin();
        // 绑定账号后处理推送逻辑
        ZYUser.PhonePushEnum phonePushEnum = getPhonePushEnum(phonePush);
        zySdk.wechatBindAccount(wechatRefreshToken,account,password,verifyCode,phonePushEnum, pushChannelId != null ? pushChannelId : MainActivity.getInstance().getPushChannelId(), appLanguage,
                (bindUserId, retcode, retdesc) -> {
            if(retcode == 200){
                // Caches the bound user id and resolves with it as a plain string instead of a
                // map.
                ZYAccountModule.userId = bindUserId;
                promise.resolve(bindUserId);
            }else{
                promise.reject("" + retcode, retdesc);
            }
            // Same rule as in wechatGetBindAccountVerify: a non-empty id triggers the push update
            // whatever the retcode was.
            if(!TextUtils.isEmpty(bindUserId)){
                if(isSDKLogin && zySdk instanceof ZYAccountSDK){
                    MainApplication.getInstance().modifyOSPush("wechatBindAccount", true);
                }

            }

        });
    }


    /**
     * 微信取消登陆绑定
     * @param promise
     */
    @ReactMethod
    public void wechatRemoveOauth(final Promise promise){
        // Resolves 200 on success. Otherwise it rejects with the code and the SDK's text.
        zySdk.wechatRemoveOauth((retcode, s) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject(""+retcode,s);
            }
        });
    }


    /**
     * 登录
     * @param account  手机号/邮箱
     * @param password  秘密密文
     * @param promise
     */
    @ReactMethod
    public void login(final String account,final String password,final  Promise promise){
        final boolean isSDKLogin = zySdk.isSDKLogin();
        // With a null push string getPhonePushEnum returns BaiDuCloud. The channel id comes from
        // the activity and the language from the application, so this form needs the activity to
        // exist.
        String phonePush = null;
        ZYUser.PhonePushEnum phonePushEnum = getPhonePushEnum(phonePush);
        zySdk.login(account,password,phonePushEnum,MainActivity.getInstance().getPushChannelId(),MainApplication.getInstance().getLanguage(),
                (zyUserToken, retcode, retdesc) -> {
            if(retcode == 200){
                // Caching the id here lets userId() answer even if the SDK later reports none.
                ZYAccountModule.userId = zyUserToken.getUserId();
                WritableMap map = AllEntityRN.createWritableMap(zyUserToken.jsonDetail);
                promise.resolve(map);
                if(isSDKLogin && zySdk instanceof ZYAccountSDK){
                    MainApplication.getInstance().modifyOSPush("Login", true);
                }
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }

    /**
     * 登录
     * @param account  手机号/邮箱
     * @param password  秘密密文
     * @param promise
     */
    @ReactMethod
    public void loginWithLanguage(final String account, final String password, String phonePush, String pushChannelId, String appLanguage,final  Promise promise){
        ZYUser.PhonePushEnum phonePushEnum = getPhonePushEnum(phonePush);
        // Unlike login, this variant takes push type, channel and language from JS. It does not
        // capture the login state and never touches OS push afterwards.
        zySdk.login(account,password,phonePushEnum,pushChannelId != null ? pushChannelId : MainActivity.getInstance().getPushChannelId(),appLanguage,
                (zyUserToken, retcode, retdesc) -> {
            if(retcode == 200){
                ZYAccountModule.userId = zyUserToken.getUserId();
                WritableMap map = AllEntityRN.createWritableMap(zyUserToken.jsonDetail);
                promise.resolve(map);
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }
    @ReactMethod
    public void loginWithTenantId(int tenantId, final String account, final String password, String phonePush, String pushChannelId, String appLanguage,final  Promise promise){
        ZYUser.PhonePushEnum phonePushEnum = getPhonePushEnum(phonePush);
        // Same as loginWithLanguage, but the login is sent to the given tenant id.
        zySdk.login(tenantId, account,password,phonePushEnum,pushChannelId != null ? pushChannelId : MainActivity.getInstance().getPushChannelId(),appLanguage,
                (zyUserToken, retcode, retdesc) -> {
            if(retcode == 200){
                ZYAccountModule.userId = zyUserToken.getUserId();
                WritableMap map = AllEntityRN.createWritableMap(zyUserToken.jsonDetail);
                promise.resolve(map);
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }



    /**
     * 获取注册用的验证码
     * @param account  手机号/邮箱
     * @param password  秘密密文
     * @param promise
     */
    @ReactMethod
    public void getRegistVerify(String account,String password,final Promise promise){
        // Asks the server to send a registration code for the account. The promise only tells
        // whether the request was accepted.
        zySdk.getRegistVerify(account,password,(retcode, s) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject(""+retcode,s);
            }
        });
    }

    /**
     * 注册
     * @param account  手机号/邮箱
     * @param password  秘密密文
     * @param verifyCode  验证码
     * @param promise
     */
    @ReactMethod
    public void regist(final String account,final String password,String verifyCode, String phonePush, String pushChannelId, String appLanguage,final  Promise promise){
        // A successful registration leaves the user logged in. It caches the user id, resolves
        // with the token details and may update OS push exactly as login does.
        final boolean isSDKLogin = zySdk.isSDKLogin();
        // 注册到服务器后处理推送逻辑
        ZYUser.PhonePushEnum phonePushEnum = getPhonePushEnum(phonePush);
        zySdk.regist(account,password,verifyCode,phonePushEnum,pushChannelId != null ? pushChannelId : MainActivity.getInstance().getPushChannelId(),appLanguage,
                (zyUserToken, retcode, retdesc) -> {
            if(retcode == 200){
                ZYAccountModule.userId = zyUserToken.getUserId();
                WritableMap map = AllEntityRN.createWritableMap(zyUserToken.jsonDetail);
                promise.resolve(map);
                if(isSDKLogin && zySdk instanceof ZYAccountSDK){
                    MainApplication.getInstance().modifyOSPush("regist", true);
                }

            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }



    /**
     * 更新用户信息：昵称、推送开关、PUSH推送参数、免打扰时段、上传头像、语音提醒、appLanguage、字体大小、个人信息
     * @param promise
     */
    @ReactMethod
    public void setUserInfo0(String nickname, String msgSwitch,String pushSwitch ,String wechatSwitch, String phonepush, String pushParams ,String nopushTimes, String headImgData,String ring, String language, int fontZoom, String personInfo,final Promise promise){

        // Positional form of the user update. Every field is passed even when null, and a null
        // pushParams falls back to the activity's push channel id.
        ZYUser.PhonePushEnum phonePushEnum = getPhonePushEnum(phonepush);
        zySdk.setUserInfo(
                nickname,
                msgSwitch,
                pushSwitch,
                wechatSwitch,
                phonePushEnum,
                pushParams != null ? pushParams : MainActivity.getInstance().getPushChannelId(),
                nopushTimes,
                headImgData,
                ring,
                language,
                fontZoom,
                personInfo,
                (retcode, retdesc) -> {
                    if(retcode == 200){
                        promise.resolve(200);
                    }else{
                        promise.reject("" + retcode, retdesc);
                    }
                }
        );
    }

    /**
     * Returns the string under the key, or null when the key is missing or reading it fails, for
     * example when the value is not a string. The exception is only printed.
     */
    private String getValueFromMap(ReadableMap params, String key){
        try {
            if(params.hasKey(key)){
                return params.getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Turns whatever value is stored into text. A missing key gives null and a null value gives an
     * empty string. A JS number converted by toHashMap, such as 14, comes out as the Double text
     * 14.0.
     */
    private String getValueFromMap(HashMap<String,Object> params, String key){
        try {
            if(params.containsKey(key)){
                Object object = params.get(key);
                return ""+(object==null ? "":object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 更新用户信息：昵称、推送开关、PUSH推送参数、免打扰时段、上传头像、语音提醒、appLanguage、字体大小、个人信息
     * @param paramsMap
     * @param promise
     */
    @ReactMethod
    public void setUserInfo(ReadableMap paramsMap,final Promise promise){
        // toHashMap turns JS numbers into Double and nested maps into HashMaps. This whole map,
        // not the fields pulled out below, is what the SDK receives.
        HashMap<String,Object> params = paramsMap.toHashMap();
        String nickname = getValueFromMap(params, "nickname");
        String msgSwitch = getValueFromMap(params, "msgSwitch");
        String pushSwitch = getValueFromMap(params, "pushSwitch");
        String wechatSwitch = getValueFromMap(params, "wechatSwitch");
        String phonepush =  getValueFromMap(params, "phonePush");
        String pushParams =  getValueFromMap(params, "channelId");
        String nopushTimes =  getValueFromMap(params, "noDisturbTime");
        String headImgData =  getValueFromMap(params, "headProtrait");
        String ring =  getValueFromMap(params, "ring");
        String language =  getValueFromMap(params, "language");
        int fontZoom = 0;
        try {
            // fontSize is turned into text before parsing, and 0 is used when the key is missing
            // or parsing fails.
            if(params.containsKey("fontSize"))
                fontZoom =  StrParseToNum.parseToInt(""+ params.get("fontSize"), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String personInfo =  getValueFromMap(params, "personalInfo");

        ZYUser.PhonePushEnum phonePushEnum = getPhonePushEnum(phonepush);
        zySdk.setUserInfo(
                params,
                (retcode, retdesc) -> {
                    if(retcode == 200){
                        promise.resolve(200);
                    }else{
                        promise.reject("" + retcode, retdesc);
                    }
                }
        );
    }


    /**
     * 获取用户信息：账号、昵称、密码(加密字符串)、推送开关、PUSH推送参数、免打扰时段、上传头像、语音提醒、appLanguage、字体大小、个人信息
     * @param promise
     */
    @ReactMethod
    public void getUserInfo(final Promise promise){
        // Refreshes the cached user id from the fetched info before resolving with its details as
        // a JS map.
        zySdk.getUserInfo((zyUserInfo, retcode, retdesc) -> {
            if(retcode == 200){
                ZYAccountModule.userId = zyUserInfo.getUserId();
                WritableMap map = AllEntityRN.createWritableMap(zyUserInfo.jsonDetail);
                promise.resolve(map);
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }


    /**
     * 修改密码
     * @param oldPassword  旧密码(秘密密文)
     * @param newPassword  新密码(秘密密文)
     * @param promise
     */
    @ReactMethod
    public void modifyPassword(String oldPassword,String newPassword,final Promise promise){
        // Both passwords are handed over as the caller supplies them. The promise resolves 200 or
        // rejects with the server code.
        zySdk.modifyPassword(oldPassword,newPassword,(retcode, retdesc) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }



    /**
     * 获取忘记密码随机码
     * @param randomCode  随机码
     * @param newPassword  新密码(秘密密文)
     * @param promise
     */
    @ReactMethod
    public void getForgetPwdVerify(String randomCode,String newPassword,final Promise promise){
        // Resolves with whether the account is a phone number, how many SMS remain, and the
        // account the code was sent to.
        zySdk.getForgetPwdVerify(randomCode,newPassword,(isPhone, smsRemain, userAccount, retcode, retdesc) -> {
            if(retcode == 200){
                WritableMap map = Arguments.createMap();
                map.putBoolean("isPhone",isPhone);
                map.putInt("smsRemain",smsRemain);
                map.putString("account",userAccount);
                promise.resolve(map);
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }

    /**
     * 忘记密码后重置新密码
     * @param randomCode  随机码
     * @param newPassword  新密码(秘密密文)
     * @param verifyCode  用户账号、随机码对应的验证码
     * @param promise
     */
    @ReactMethod
    public void forgetPwdAndSetNew(String randomCode,String newPassword,String verifyCode,final Promise promise){
        // Completes the reset begun by getForgetPwdVerify with the same random code plus the
        // received verify code.
        zySdk.forgetPwdAndSetNew(randomCode,newPassword,verifyCode,(retcode, retdesc) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }

    /**
     * 修改账号时获取验证码
     * @param newAccount  新账号
     * @param password  账号密码
     * @param promise
     */
    @ReactMethod
    public void getModifyAccountVerify(String newAccount,String password,final Promise promise){
        // The resolved account is the new account passed in by JS, not a value returned by the
        // server.
        zySdk.getModifyAccountVerify(newAccount,password,(isPhone, smsRemain, retcode, retdesc) -> {
            if(retcode == 200){
                WritableMap map = Arguments.createMap();
                map.putBoolean("isPhone",isPhone);
                map.putInt("smsRemain",smsRemain);
                map.putString("account",newAccount);
                promise.resolve(map);
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }

    /**
     * 修改账号
     * @param modifyAccount  新账号
     * @param password  账号
     * @param verifyCode  验证码
     * @param promise
     */
    @ReactMethod
    public void modifyAccount(String modifyAccount,String password,String verifyCode,final Promise promise){
        // Finishes the account change started by getModifyAccountVerify using the code the user
        // received.
        zySdk.modifyAccount(modifyAccount,password,verifyCode,(retcode, retdesc) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }



    /**
     * 微信取消公众号绑定
     * @param promise
     */
    @ReactMethod
    public void wechatRemovePublic(final Promise promise){
        zySdk.wechatRemovePublic((retcode, s) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject(""+retcode,s);
            }
        });
    }

    /**
     * 注销
     * @param password  用户密码
     * @param promise
     */
    @ReactMethod
    public void deleteUser(String password,final Promise promise){
        // Deletes the account after the server checks the password. The promise resolves 200 only
        // on retcode 200.
        zySdk.deleteUser(password,(retcode, retdesc) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject(""+retcode, retdesc);
            }
        });
    }



    /**
     * 设备授权对应的用户信息
     * @param keyhash  设备hash
     * @param targetAccount  目标用户账号
     * @param authorityEntitymap  权限Map<String,String>
     * @param promise
     */
    @ReactMethod
    public void authorizeUser(String keyhash, String targetAccount, ReadableMap authorityEntitymap, String remark,final Promise promise){
        // The JS permission map goes through a HashMap and then a JSONObject string so
        // AuthorityEntity can parse it as JSON. Nested maps become nested JSON objects.
        AuthorityEntity authorityEntity = AuthorityEntity.initAuthorityJSON(new JSONObject(authorityEntitymap.toHashMap()).toString());
        zySdk.authorizeUser(keyhash,targetAccount,authorityEntity,remark,(zyAuthUser, retcode, retdesc) -> {
            if(retcode == 200){
                WritableMap map = AllEntityRN.createWritableMap(zyAuthUser.jsonDetail);
                promise.resolve(map);
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }

    /**
     * 修改用户权限
     * @param keyhash  设备hash
     * @param authUserId  设备对应的用户Id
     * @param authorityEntityMap  权限Map<String,String>
     * @param promise
     */
    @ReactMethod
    public void modifyAuthUser(String keyhash, String authUserId, ReadableMap authorityEntityMap, String remark, final Promise promise){
        // Same conversion as authorizeUser. A successful change resolves just 200, without the
        // updated record.
        AuthorityEntity authorityEntity = AuthorityEntity.initAuthorityJSON(new JSONObject(authorityEntityMap.toHashMap()).toString());
        zySdk.modifyAuthUser(keyhash,authUserId,authorityEntity,remark,(retcode, retdesc) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }

    /**
     * 取消授权
     * @param keyhash  设备hash
     * @param authUserId  设备对应的用户Id
     * @param promise
     */
    @ReactMethod
    public void unAuthorizeUser(String keyhash,String authUserId,final Promise promise){
        // Removes the given user's rights on the device and resolves 200 on success.
        zySdk.unAuthorizeUser(keyhash,authUserId,(retcode, retdesc) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }


    /**
     * 获取设备授权信息
     * @param keyhash  设备hash
     * @param promise
     */
    @ReactMethod
    public void getUserList(String keyhash, final Promise promise){
        // Resolves one map holding authUserList and tempUserList. A null list from the SDK becomes
        // an empty array, so JS always receives both keys.
        zySdk.getUserList(keyhash,(zyUserListAuth, zyUserListTemp, retcode, retdesc) -> {
            if(retcode == 200) {
                WritableArray array = Arguments.createArray();
                if(zyUserListAuth!=null){
                    for (ZYAuthUser auth:zyUserListAuth) {
                        WritableMap map = AllEntityRN.createWritableMap(auth.jsonDetail);
                        array.pushMap(map);
                    }
                }
                WritableArray array2 = Arguments.createArray();
                if(zyUserListTemp!=null){
                    for (ZYTempUser tempUser:zyUserListTemp) {
                        WritableMap map = AllEntityRN.createWritableMap(tempUser.jsonDetail);
                        array2.pushMap(map);
                    }
                }
                WritableMap wm = Arguments.createMap();
                wm.putArray("authUserList", array);
                wm.putArray("tempUserList", array2);

                promise.resolve(wm);
            }else{
                promise.reject(""+retcode, retdesc);
            }
        });
    }

    /**
     * 移动设备至新账号下
     * @param loginPwd  用户密码
     * @param keyhash  设备hash
     * @param account  新账号
     * @param promise
     */
    @ReactMethod
    public void moveDevToUser(String loginPwd, String keyhash, String account, final Promise promise){
        // Moves the device to another account after checking the login password, and resolves 200
        // on success.
        zySdk.moveDevToUser(loginPwd,keyhash,account,(retcode, retdesc) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject("" + retcode, retdesc);
            }
        });
    }

    @ReactMethod
    public void getDevChargeInfos( final Promise promise){
        // Each charge record becomes its detail map, and a null list resolves as an empty array.
        zySdk.getDevChargeInfos((chargeDevInfos, retcode, retdesc) -> {
            if(retcode == 200){
                WritableArray array = Arguments.createArray();
                if(chargeDevInfos!=null){
                    for (ChargeInfoDev auth:chargeDevInfos) {
                        WritableMap map = AllEntityRN.createWritableMap(auth.jsonDetail);
                        array.pushMap(map);
                    }
                }
                promise.resolve(array);
            }else{
                promise.reject(""+retcode, retdesc);
            }
        });
    }
    @ReactMethod
    public void getDevChargePurchasedInfoMap( String keyhash,  final Promise promise){
        // Keys of the result map are converted by string concatenation, so any key type becomes a
        // JS map key. Each value is that purchase's detail map.
        zySdk.getDevChargePurchasedInfoMap(keyhash, (keyhashChargeDevPurchaseMap, retcode, retdesc) -> {
            try {
                if(retcode == 200){
                    WritableMap map = Arguments.createMap();
                    System.out.println(NAME+"test::getDevChargePurchasedInfoMap="+keyhashChargeDevPurchaseMap);
                    if(keyhashChargeDevPurchaseMap != null){
                        for(Object k:keyhashChargeDevPurchaseMap.keySet()){
                            System.out.println(NAME+"test::"+k.getClass()+"::"+k+"="+keyhashChargeDevPurchaseMap.get(k));
                            ChargeDevPurchase auth = keyhashChargeDevPurchaseMap.get(k);
                            WritableMap m = AllEntityRN.createWritableMap(auth.jsonDetail);
                            map.putMap(""+k, m);
                        }
                    }
                    promise.resolve(map);
                }else{
                    promise.reject(""+retcode, retdesc);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during conversion, such as a null purchase entry, rejects with 201
                // and the error text so the promise is not left pending.
                promise.reject("201", "parse.error:"+e);
            }
        });
    }
    @ReactMethod
    public void getDevChargePayPrice(String chargeId, final Promise promise){
        // Resolves the price record's details for the chosen charge id.
        zySdk.getDevChargePayPrice(chargeId,(chargeDevPurchases, retcode, retdesc) -> {
            if(retcode == 200){
                WritableMap map = AllEntityRN.createWritableMap(chargeDevPurchases.jsonDetail);
                promise.resolve(map);
            }else{
                promise.reject(""+retcode, retdesc);
            }
        });
    }

    @ReactMethod
    public void buyDevChargeNo(String keyhash, String chargeInfoDevId, final Promise promise){
        // Buys a device charge without WeChat payment and resolves 200 on success.
        zySdk.buyDevChargeNo(keyhash,chargeInfoDevId,(retcode, retdesc) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject(""+retcode, retdesc);
            }
        });
    }

    @ReactMethod
    public void buyDevCharge(String keyhash, String chargeInfoDevId, final Promise promise){
        // Purchase runs in two stages. The SDK first creates the order, and only when it reports
        // the charge as purchasable is WeChat Pay started with the order's prepay id, nonce,
        // timestamp as text and signature.
        zySdk.buyDevCharge(keyhash, chargeInfoDevId, (isCanPurchased, chargeOrderInfo, retcode, retdesc) -> {
            if(retcode == 200){
                Log.d(NAME, isCanPurchased+" buyDevCharge Order result"+chargeOrderInfo);
                if(isCanPurchased){
                    WXEntryActivity.pay(
                            chargeOrderInfo.getPrepayId(),
                            chargeOrderInfo.getNonceStr(),
                            ""+chargeOrderInfo.getTimestamp(),
                            chargeOrderInfo.getSign(),
                            "ChargeDev", new WXEntryActivity.ListenerWechatAPI() {
                                @Override
                                public String callback(HashMap<String, Object> info, boolean isSendSuccess) {
                                    boolean isSuccess = false;
                                    String errDesc = "微信支付失败";
                                    if(info!=null){
                                        Object obj1 = info.get("wxcode");
                                        double code = 0.0;
                                        // The wxcode value may arrive as Double or Integer, so
                                        // both are normalised to double. Any other type or a
                                        // missing entry leaves code at 0.
                                        if(obj1 instanceof Double){
                                            code = (double)obj1;
                                        }else
                                        if(obj1 instanceof Integer){
                                            code = (double)(int)obj1;
                                        }
                                        Object obj2 = info.get("success");
                                        if(obj2 instanceof Boolean){
                                            boolean success = (boolean)obj2;
                                            // Success wins: a true success entry resolves 200 and
                                            // the reject below is skipped, even if the code is -2.
                                            if(success){
                                                isSuccess = true;
                                                promise.resolve(200);
                                                errDesc = "支付成功";
                                            }
                                        }
                                        // -2 表示用户取消支付
                                        if(code == -2){
                                            errDesc = "用户已取消支付";
                                        }
                                    }
                                    // On failure the message is the cancel text for code -2 and
                                    // the generic payment-failed text otherwise. A null info map
                                    // also ends here.
                                    if(!isSuccess)
                                        promise.reject("201", errDesc);
                                    return null;
                                }
                            }
                    );
                }else{
                    // The order exists but the charge cannot be bought, so the promise rejects
                    // with 201 without opening WeChat.
                    promise.reject("201", "微信下单失败");
                }
            }else{
                promise.reject(""+retcode, retdesc);
            }
        });
    }


    @ReactMethod
    public void deleteDevCharge(String keyhash, int chargeType, final Promise promise){
        // Maps the JS integer to a charge type by comparing it with each enum's value. An
        // unmatched number leaves the type null, and null is still sent to the SDK.
        ChargeInfoDev.ChargeTypeEnum charge = null;
        if(chargeType == ChargeInfoDev.ChargeTypeEnum.Recorder.getValue()){
            charge = ChargeInfoDev.ChargeTypeEnum.Recorder;
        }else if(chargeType == ChargeInfoDev.ChargeTypeEnum.Operater.getValue()){
            charge = ChargeInfoDev.ChargeTypeEnum.Operater;
        }
        ChargeInfoDev.ChargeTypeEnum delChargeType = charge;
        zySdk.deleteDevCharge(keyhash, delChargeType, (retcode, retdesc) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject(""+retcode, retdesc);
            }
        });
    }

    @ReactMethod
    public void setDevPushEmail(String keyhash, String email, final Promise promise){
        // Sets the email address used for the device's push mail and resolves 200 on success.
        zySdk.setDevPushEmail(keyhash, email, (retcode, retdesc) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject(""+retcode, retdesc);
            }
        });
    }

    @ReactMethod
    public void getSMSChargeInfos(final Promise promise){
        // Same shape as getDevChargeInfos: each SMS package becomes its detail map, and a null
        // list gives an empty array.
        zySdk.getSMSChargeInfos((chargeDevInfos, retcode, retdesc) -> {
            if(retcode == 200){
                WritableArray array = Arguments.createArray();
                if(chargeDevInfos!=null){
                    for (ChargeInfoSMS auth:chargeDevInfos) {
                        WritableMap map = AllEntityRN.createWritableMap(auth.jsonDetail);
                        array.pushMap(map);
                    }
                }
                promise.resolve(array);
            }else{
                promise.reject(""+retcode, retdesc);
            }
        });
    }

    @ReactMethod
    public void getSMSChargePayPrice(String smsChargeInfoId, final Promise promise){
        zySdk.getSMSChargePayPrice(smsChargeInfoId,(chargeSMS, retcode, retdesc) -> {
            if(retcode == 200){
                WritableMap map = AllEntityRN.createWritableMap(chargeSMS.jsonDetail);
                promise.resolve(map);
            }else{
                promise.reject(""+retcode, retdesc);
            }
        });
    }
    @ReactMethod
    public void buySMSChargeNo(String phonenum, String smsChargeInfoId, final Promise promise){
        // SMS counterpart of buyDevChargeNo, keyed by phone number instead of device keyhash.
        zySdk.buySMSChargeNo(phonenum,smsChargeInfoId,(retcode, retdesc) -> {
            if(retcode == 200){
                promise.resolve(200);
            }else{
                promise.reject(""+retcode, retdesc);
            }
        });
    }
    @ReactMethod
    public void buySMSCharge(String phonenum, String smsChargeInfoId, final Promise promise){
        // Same two-stage flow as buyDevCharge, tagged ChargeSMS and keyed by phone number. The
        // callback applies the same rules for the success entry, the -2 cancel code and the
        // failure text.
        zySdk.buySMSCharge(phonenum,smsChargeInfoId,(isCanPurchased, chargeOrderInfo, retcode, retdesc) -> {
            if(retcode == 200){
                Log.d(NAME, isCanPurchased+" buySMSCharge Order result"+chargeOrderInfo+" "+retcode);
                if(isCanPurchased){
                    WXEntryActivity.pay(
                            chargeOrderInfo.getPrepayId(),
                            chargeOrderInfo.getNonceStr(),
                            ""+chargeOrderInfo.getTimestamp(),
                            chargeOrderInfo.getSign(),
                            "ChargeSMS", new WXEntryActivity.ListenerWechatAPI() {
                                @Override
                                public String callback(HashMap<String, Object> info, boolean isSendSuccess) {
                                    boolean isSuccess = false;
                                    String errDesc = "微信支付失败";
                                    if(info!=null){
                                        Object obj1 = info.get("wxcode");
                                        double code = 0.0;
                                        if(obj1 instanceof Double){
                                            code = (double)obj1;
                                        }else
                                        if(obj1 instanceof Integer){
                                            code = (double)(int)obj1;
                                        }
                                        Object obj2 = info.get("success");
                                        if(obj2 instanceof Boolean){
                                            boolean success = (boolean)obj2;
                                            if(success){
                                                isSuccess = true;
                                                promise.resolve(200);
                                                errDesc = "支付成功";
                                            }
                                        }
                                        // -2 表示用户取消支付
                                        if(code == -2){
                                            errDesc = "用户已取消支付";
                                        }
                                    }
                                    if(!isSuccess)
                                        promise.reject("201", errDesc);
                                    return null;
                                }
                            });
                }else{
                    promise.reject("201", "微信下单失败");
                }
            }else{
                promise.reject(""+retcode, retdesc);
            }
        });
    }


    /**
     * 以下代码覆盖 IOTSDKModule 类的对应代码
     */
    @Override
    @ReactMethod
    public void getIOTStateChangeEventName(final Promise promise){
        // The overrides from here on only call the base class and add no behaviour of their own. A
        // change in IOTSDKModule applies here directly.
        super.getIOTStateChangeEventName(promise);
    }

    @Override
    @ReactMethod
    public void getSDKLoginStateChangeEventName(final Promise promise){
        super.getSDKLoginStateChangeEventName(promise);
    }

    @Override
    @ReactMethod
    public void getIOTEventChangeEventName(final Promise promise){
        super.getIOTEventChangeEventName(promise);
    }

    @Override
    @ReactMethod
    public void isSDKLogin(final Promise promise){
        super.isSDKLogin(promise);
    }

    @Override
    @ReactMethod
    public void setAppIdAndSecret(String appId, String appSecret, final Promise promise){
        super.setAppIdAndSecret(appId,appSecret, promise);
    }

    @Override
    @ReactMethod
    public void setDNSKey(String key){
        super.setDNSKey(key);
    }
    @Override
    @ReactMethod
    public String getDNSKey(final Promise promise){
        return super.getDNSKey(promise);
    }
    @Override
    @ReactMethod
    public String getDNSUrlBaseStr(boolean isTestDNSServer, final Promise promise){
        return super.getDNSUrlBaseStr(isTestDNSServer, promise);
    }
    @Override
    @ReactMethod
    public void getIOTClientState(final Promise promise){
        super.getIOTClientState(promise);
    }
    @Override
    @ReactMethod
    public void isIOTConnect(final Promise promise){
        super.isIOTConnect(promise);
    }
    @Override
    @ReactMethod
    public void getIOTHexTypeSize(final Promise promise) {
        super.getIOTHexTypeSize(promise);
    }
    @Override
    @ReactMethod
    public void getPhoneKeyhash(final Promise promise) {
        super.getPhoneKeyhash(promise);
    }

    @Override
    @ReactMethod
    public void setHttpDNSServerIP(String ip, final Promise promise){
        super.setHttpDNSServerIP(ip,promise);
    }
    @Override
    @ReactMethod
    public void setHttpDNSServerDomain(String domain, final Promise promise){
        super.setHttpDNSServerDomain(domain,promise);
    }
    @Override
    @ReactMethod
    public void setHttpDNSServerNewPort(int newPort, final Promise promise){
        super.setHttpDNSServerNewPort(newPort,promise);
    }

    @Override
    @ReactMethod
    public void setIOTClient(String clientIp, int appPort){
        super.setIOTClient(clientIp,appPort);
    }
    @Override
    @ReactMethod
    public void setIOTServer(String localUdpServers){
        super.setIOTServer(localUdpServers);
    }
    @Override
    @ReactMethod
    public void setIOTHexTypeSize(int hexLen){
        super.setIOTHexTypeSize(hexLen);
    }
    @Override
    @ReactMethod
    public void toASyncStartOrStopIOTClient(int appState){
        super.toASyncStartOrStopIOTClient(appState);
    }

    @Override
    @ReactMethod
    public void getDevAPInfoPwd(final Promise promise){
        super.getDevAPInfoPwd(promise);
    }
    @Override
    @ReactMethod
    public void getDevAPInfoSSID(final Promise promise){
        super.getDevAPInfoSSID(promise);
    }
    @Override
    @ReactMethod
    public void setDevAPInfo(String ssid, String pwd,  final Promise promise){
        super.setDevAPInfo(ssid , pwd , promise);
    }
    @ReactMethod
    public void startAPConfigWifi(String ssid, String pwd, final Promise promise) {
        // Passes true for isWaitKeyHash, while startAPConfigWifiOnly below passes false. Both hand
        // the promise to the base class.
        super.startAPConfigWifi0(ssid, pwd, true, promise);
    }
    @ReactMethod
    public void startAPConfigWifiOnly(String ssid, String pwd, final Promise promise) {
        super.startAPConfigWifi0(ssid, pwd, false, promise);
    }
    @Override
    @ReactMethod
    public void startAPConfigWifi0(String ssid, String pwd, boolean isWaitKeyHash, final Promise promise){
        super.startAPConfigWifi0(ssid , pwd ,isWaitKeyHash, promise);
    }
    @Override
    @ReactMethod
    public void stopAPConfigWifi() {
        super.stopAPConfigWifi();
    }
    @Override
    @ReactMethod
    public void getCurrentWifi(final Promise promise){
        super.getCurrentWifi(promise);
    }
    @Override
    @ReactMethod
    public void getTargetWifiScanInfo(String targetSSID, final  Promise promise){
        super.getTargetWifiScanInfo(targetSSID, promise);
    }
    @Override
    @ReactMethod
    public void connectWifi(String ssid, String pwd, final  Promise promise) {
        super.connectWifi(ssid, pwd, promise);
    }
    @Override
    @ReactMethod
    public String getZotUrlBaseStr(final Promise promise) {
        return super.getZotUrlBaseStr(promise);
    }
    @Override
    @ReactMethod
    public void setTenantId(int tenantId, final Promise promise){
        super.setTenantId(tenantId, promise);
    }
    @Override
    @ReactMethod
    public void setZotDomain(String domain, final Promise promise) {
        // The old server is read before the base call can change it, so the code below can tell
        // whether the domain really changed.
        String old = zySdk.getZotServer();
        super.setZotDomain(domain, promise);
        // Only a non-null domain that differs from the old server repoints the call manager. The
        // first time OS push is not yet supported, it also turns support on and starts push when
        // phone permissions are granted.
        if(domain!=null && !domain.equals(old)){
            callManager.setServerInfo(false, zySdk.getZotServer(), zySdk.getZotPort(), "call");
            if(!MainActivity.getInstance().isSupportModifyOSPush()){
                MainActivity.getInstance().setIsSupportModifyOSPush(true);
                if(MainApplication.getInstance().hasReadPhonePermissions()){
                    MainApplication.getInstance().startPush();
                }
            }
        }
    }
    @ReactMethod
    public void getAppId(final Promise promise){
        // Guards against a null promise and resolves the app id stored in the SDK. getAppSecret
        // does the same for the secret.
        if(promise!=null) promise.resolve(zySdk.getAppId());
    }
    @ReactMethod
    public void getAppSecret(final Promise promise){
        if(promise!=null) promise.resolve(zySdk.getAppSecret());
    }

    @Override
    @ReactMethod
    public void setZotPort(int port, final Promise promise) {
        super.setZotPort(port, promise);
    }
    @Override
    @ReactMethod
    public String getZotToken(final Promise promise) {
        return super.getZotToken(promise);
    }
    @Override
    @ReactMethod
    public int getZotTenantId(final Promise promise) {
        return super.getZotTenantId(promise);
    }
    @Override
    @ReactMethod
    public String getZotServer(final Promise promise) {
        return super.getZotServer(promise);
    }
    @Override
    @ReactMethod
    public void setZotToken(String token, final Promise promise) {
        super.setZotToken(token, promise);
    }

    @Override
    @ReactMethod
    public String getZotRefreshToken( final Promise promise) {
        return super.getZotRefreshToken(promise);
    }
    @Override
    @ReactMethod
    public void setZotRefreshToken(String token, final Promise promise) {
        super.setZotRefreshToken(token, promise);
    }

    @Override
    @ReactMethod
    public void getDevAttrList(String keyhash, final Promise promise){
        super.getDevAttrList(keyhash, promise);
    }
    @Override
    @ReactMethod
    public void getDevAttrListForNoGlobal(String keyhash, final Promise promise){
        super.getDevAttrListForNoGlobal(keyhash, promise);
    }
    @Override
    @ReactMethod
    public void setDevAttrs(String target, String devAttrIdNO, String strValue, final Promise promise){
        super.setDevAttrs( target, devAttrIdNO, strValue, promise);
    }
    @Override
    @ReactMethod
    public void devBindCamera(String keyhash, ReadableMap DeviceCameraInfo, final Promise promise){
        super.devBindCamera(keyhash, DeviceCameraInfo, promise);
    }

    @Override
    @ReactMethod
    public void devBindCamera2(String keyhash, ReadableMap deviceCameraInfo, final Promise promise){
        super.devBindCamera2(keyhash, deviceCameraInfo, promise);
    }

    @Override
    @ReactMethod
    public void devDeleteCamera(String keyhash, final Promise promise){
        super.devDeleteCamera(keyhash, promise);
    }
    @Override
    @ReactMethod
    public void devResetDev(String keyhash, final Promise promise) {
        super.devResetDev(keyhash, promise);
    }
    @Override
    @ReactMethod
    public void getDevLogs(String devId, double startTimeMillisecond, double endTimeMillisecond, int maxNum, final Promise promise) {
        super.getDevLogs(devId, startTimeMillisecond, endTimeMillisecond, maxNum, promise);
    }
    @Override
    @ReactMethod
    public void getDevBindState(String mac, String passwd, final Promise promise){
        super.getDevBindState(mac , passwd, promise);
    }
    @Override
    @ReactMethod
    public void bindDev(String keyhash, String categoryKeyhash, final Promise promise){
        super.bindDev(keyhash, categoryKeyhash, promise);
    }

    @Override
    @ReactMethod
    public void deleteDevice(String keyhash, final Promise promise) {
        super.deleteDevice(keyhash, promise);
    }
    @ReactMethod
    public void deleteDev(String keyhash, final Promise promise) {
        // Alias of deleteDevice under a shorter JS name; both run the same base call.
        super.deleteDevice(keyhash, promise);
    }

    @ReactMethod
    public void updateLastDevs(ReadableArray devList, final Promise promise){
        // A null array skips the service update. The promise resolves the string 200 either way,
        // not the number used elsewhere.
        ArrayList<Bundle> rnDevList = new ArrayList<>();
        if(devList != null) {
            // Arguments.toList 会把每个 map 元素转换为 Bundle
            ArrayList list = Arguments.toList(devList);
            ArrayList<Bundle> arrayList = new ArrayList<>();
            for (Bundle value : (ArrayList<Bundle>) list) {
                DeviceInfoEntity dev = new DeviceInfoEntity();
                dev.setKeyhash(value.getString("keyhash"));
                // Arguments.toList stores JS numbers as double, so they are read as double and
                // cast. A level of 2.0 becomes 2 and a fraction is cut off.
                dev.setLevel((int)value.getDouble("level"));
                dev.setDevTypeId((int)value.getDouble("devTypeId"));
                dev.setDevNameAttrValue(value.getString("devName"));
                arrayList.add(value);
            }
            // The service receives the Bundles themselves, in the order JS sent them.
            ControlDevService.updateDevList(arrayList);
        }
        promise.resolve("200");
    }
    @Override
    @ReactMethod
    public void getDevList(final Promise promise){
        super.getDevList(promise);
    }
    @Override
    @ReactMethod
    public void getDevListWithSomeAttrs(final Promise promise){
        super.getDevListWithSomeAttrs(promise);
    }
    @Override
    @ReactMethod
    public void findZYITDevice(String keyhash, final Promise promise) {
        super.findZYITDevice( keyhash,  promise);
    }
    @Override
    @ReactMethod
    public void shareTempUser(String target, ReadableMap AuthorityTempEntityMap, String remark, final Promise promise) {
        super.shareTempUser( target,  AuthorityTempEntityMap, remark, promise);
    }
    @Override
    @ReactMethod
    public void modifyTempUser(String tempShareId, ReadableMap AuthorityTempEntityMap, String remark, final Promise promise) {
        super.modifyTempUser( tempShareId,  AuthorityTempEntityMap, remark, promise);
    }
    @Override
    @ReactMethod
    public void deleteTempUser(String tempShareId, final Promise promise) {
        super.deleteTempUser( tempShareId,  promise);
    }
    @Override
    @ReactMethod
    public void setDevPushSwitch(String target, String phonepush,String emailpush,String wechatpush, final Promise promise) {
        super.setDevPushSwitch( target,  phonepush,  emailpush,  wechatpush, promise);
    }
    @Override
    @ReactMethod
    public void getDevTriggerList(final Promise promise){
        super.getDevTriggerList( promise);
    }
    @Override
    @ReactMethod
    public void getDevTriggerSwitch(String target, String triggerId,final Promise promise){
        super.getDevTriggerSwitch(target, triggerId, promise);
    }
    @Override
    @ReactMethod
    public void setDevTriggerSwitch(String target, String triggerId, boolean triggerSwitch, final Promise promise){
        super.setDevTriggerSwitch(target, triggerId, triggerSwitch, promise);
    }
    @Override
    @ReactMethod
    public void getDevCustomTriggerList(String target,final Promise promise){
        super.getDevCustomTriggerList(target, promise);
    }
    @Override
    @ReactMethod
    public void addDevCustomTrigger(String target,String triggerAttributeValue, String addTriggerAttribute, String triggerName, boolean state, String remark, final Promise promise){
        super.addDevCustomTrigger(target, triggerAttributeValue, addTriggerAttribute, triggerName, state, remark, promise);
    }
    @Override
    @ReactMethod
    public void modifyDevCustomTrigger(String triggerId, String target,String triggerAttributeValue, String addTriggerAttribute, String triggerName, boolean state, String remark, final Promise promise) {
        super.modifyDevCustomTrigger(triggerId,target, triggerAttributeValue, addTriggerAttribute, triggerName, state, remark, promise);
    }
    @Override
    @ReactMethod
    public void deleteDevCustomTrigger(String triggerId, final Promise promise) {
        super.deleteDevCustomTrigger( triggerId, promise);
    }
    @Override
    @ReactMethod
    public void getSceneList( final Promise promise) {
        super.getSceneList(promise);
    }

    @Override
    @ReactMethod
    public void addScene(String sceneName, int level, String remark,final Promise promise) {
        super.addScene(sceneName, level, remark, promise);
    }

    @Override
    @ReactMethod
    public void modifyScene(String sceneId, String sceneName, String remark, final Promise promise) {
        super.modifyScene(sceneId, sceneName, remark, promise);
    }
    @Override
    @ReactMethod
    public void deleteScene(String sceneId, final Promise promise) {
        super.deleteScene(sceneId, promise);
    }
    @Override
    @ReactMethod
    public void getSceneInfo(String sceneId, final Promise promise) {
        super.getSceneInfo(sceneId, promise);
    }

    @Override
    @ReactMethod
    public void getDevTimedTaskList(String target, final Promise promise){
        super.getDevTimedTaskList(target, promise);
    }
    @Override
    @ReactMethod
    public void addDevTimedTask(String target, double tiggerTime, String addTriggerAttribute, String attributeValue, String repeatDay, String remark, String sceneId, final Promise promise){
        super.addDevTimedTask(target, tiggerTime, addTriggerAttribute, attributeValue, repeatDay, remark, sceneId, promise);
    }
    @Override
    @ReactMethod
    public void modifyDevTimedTask(String timedTaskId, String target, double tiggerTime, String addTriggerAttribute, String attributeValue, String repeatDay, String remark, String sceneId, final Promise promise){
        super.modifyDevTimedTask(timedTaskId, target, tiggerTime, addTriggerAttribute, attributeValue, repeatDay,remark, sceneId, promise);
    }
    @Override
    @ReactMethod
    public void deleteDevTimedTask(String timedTaskId, final Promise promise){
        super.deleteDevTimedTask(timedTaskId, promise);
    }

    @Override
    @ReactMethod
    public void getDevLinkageList(final Promise promise){
        super.getDevLinkageList(promise);
    }
    @Override
    @ReactMethod
    public void addDevLinkage(String target, String triggerId,  String comparator,String action, String realTarget, String feedback,String timelimit,String remark, String sceneId,final Promise promise){
        super.addDevLinkage(target, triggerId, comparator,action, realTarget, feedback,timelimit, remark, sceneId, promise);
    }
    @Override
    @ReactMethod
    public void modifyDevLinkage(String linkageId, String target, String triggerId, String comparator, String action, String realTarget, String feedback, String timelimit,String remark, String sceneId,final Promise promise){
        super.modifyDevLinkage(linkageId, target, triggerId,comparator, action, realTarget, feedback,timelimit, remark, sceneId, promise);
    }
    @Override
    @ReactMethod
    public void deleteDevLinkage(String linkageId,final Promise promise) {
        super.deleteDevLinkage(linkageId, promise);
    }
    @Override
    @ReactMethod
    public void userFeedback(String feedbackContext, String contactPhone, final Promise promise){
        super.userFeedback(feedbackContext, contactPhone, promise);
    }
    @Override
    @ReactMethod
    public void getDevAttrOperation(String devTypeId, final Promise promise) {
        super.getDevAttrOperation(devTypeId, promise);
    }
    @Override
    @ReactMethod
    public void getWechatPublicQRCode(final Promise promise){
        super.getWechatPublicQRCode(promise);
    }
    @Override
    @ReactMethod
    public void setCategoryLevelTreeCorresponding(String level1, String level2, String level3, String level4,final Promise promise){
        super.setCategoryLevelTreeCorresponding(level1, level2, level3, level4,promise);
    }
    @Override
    @ReactMethod
    public void getCategoryLevelTreeCorresponding(final Promise promise){
        super.getCategoryLevelTreeCorresponding(promise);
    }
    @Override
    @ReactMethod
    public void deleteCategoryLevelTreeCorresponding(final Promise promise){
        super.deleteCategoryLevelTreeCorresponding(promise);
    }
    @Override
    @ReactMethod
    public void addCategoryLevelTreeNode(ReadableMap categoryLevelTreeNode,final Promise promise){
        super.addCategoryLevelTreeNode(categoryLevelTreeNode, promise);
    }
    @Override
    @ReactMethod
    public void getCategoryLevelTreeNodeNames(int level,String phoneCtrLevel1Id,String phoneCtrLevel2Id,String phoneCtrLevel3Id, final Promise promise){
        super.getCategoryLevelTreeNodeNames(level,phoneCtrLevel1Id, phoneCtrLevel2Id, phoneCtrLevel3Id, promise);
    }
    @Override
    @ReactMethod
    public void setCategoryLevelTreeNodeName(int level,ReadableMap phoneCtrLevelNode,String levelName,final Promise promise){
        super.setCategoryLevelTreeNodeName(level,phoneCtrLevelNode, levelName, promise);
    }
    @Override
    @ReactMethod
    public void deletCategoryLevelTreeNode(ReadableMap phoneCtrLevelNode,final Promise promise){
        super.deletCategoryLevelTreeNode(phoneCtrLevelNode, promise);
    }
    @Override
    @ReactMethod
    public void setDevCategoryLevelRelation(String devId,int level,ReadableMap phoneCtrLevelNode, final Promise promise){
        super.setDevCategoryLevelRelation(devId ,  level,phoneCtrLevelNode, promise);
    }
    @Override
    @ReactMethod
    public void setDevCategoryLevelNodeType(String devId, int categoryLevelNodeType,final Promise promise) {
        super.setDevCategoryLevelNodeType( devId,  categoryLevelNodeType, promise);
    }
    @Override
    @ReactMethod
    public void getMessageTypeListForLanguage(String language, final Promise promise) {
        super.getMessageTypeListForLanguage( language, promise);
    }
    @Override
    @ReactMethod
    public void getMessageListForLanguage(double lastDeleteTime, String phoneCtrLevel3Id,String language, final Promise promise) {
        super.getMessageListForLanguage( lastDeleteTime,  phoneCtrLevel3Id, language, promise);
    }
    @Override
    @ReactMethod
    public void getHttpDNSInfo(final Promise promise){
        super.getHttpDNSInfo(promise);
    }
    @Override
    @ReactMethod
    public void getHttpDNSInfoWithAppId(String appId,final Promise promise){
        super.getHttpDNSInfoWithAppId(appId, promise);
    }
    @Override
    @ReactMethod
    public void getHttpDNSInfoWithCompanyCodeInfo(String companyCodeInfo,final Promise promise){
        super.getHttpDNSInfoWithCompanyCodeInfo(companyCodeInfo, promise);
    }
    @Override
    @ReactMethod
    public void getDevControlTaskList(String devId,final Promise promise) {
        super.getDevControlTaskList( devId, promise);
    }
    @Override
    @ReactMethod
    public void addDevControlTask(String devId,String controlAttribute,String controlValueArray, int controlTime, String remark, String sceneId,  final Promise promise) {
        super.addDevControlTask( devId, controlAttribute,controlValueArray,controlTime,remark,sceneId, promise);
    }
    @Override
    @ReactMethod
    public void modifyDevControlTask(String taskId,String devId,String controlAttribute,String controlValueArray, int controlTime, String remark,  final Promise promise) {
        super.modifyDevControlTask( taskId, devId, controlAttribute, controlValueArray, controlTime, remark, promise);
    }
    @Override
    @ReactMethod
    public void deleteDevControlTask(String taskId,  final Promise promise) {
        super.deleteDevControlTask(taskId,  promise);
    }
    @Override
    @ReactMethod
    public void startMultiDevControl(String sceneId,  final Promise promise) {
        super.startMultiDevControl(sceneId,  promise);
    }

    @Override
    @ReactMethod
    public void uploadDevAttrsWithTime(String devId ,ReadableArray readableArray, final Promise promise) {
        super.uploadDevAttrsWithTime(devId, readableArray, promise);
    }
    @Override
    @ReactMethod
    public void getDevCheckAeskeyValue(String keyhash, final Promise promise) {
        super.getDevCheckAeskeyValue(keyhash, promise);
    }
    @ReactMethod
    public void sendEventFromApp(int eventID, int dataType, String name, String value, int typeChar , String targetKeyhash, int qos, final Promise promise) {
        // The plain variant carries no hex payload, so null is passed for the bytes.
        // sendEventFromApp0 passes the caller's bytes instead.
        super.sendEventFromApp(eventID, dataType, name, value, typeChar, null, targetKeyhash, qos, promise);
    }

    @ReactMethod
    public void sendEventFromApp0(int eventID, int dataType, String name, String value, int typeChar , byte[] hexBytes, String targetKeyhash, int qos, final Promise promise) {
        super.sendEventFromApp( eventID,  dataType,  name, value,typeChar, hexBytes,  targetKeyhash,  qos,  promise);
    }
    @Override
    @ReactMethod
    public void sendEventStrFromApp(int eventID,String controlAttribute,String  controlValue ,String targetKeyhash,int qos,  final Promise promise) {
        super.sendEventStrFromApp( eventID,controlAttribute,controlValue,targetKeyhash,qos, promise);
    }
    @Override
    @ReactMethod
    public void sendEventIntFromApp(int eventID, String controlAttribute, int controlValue, String targetKeyhash,int qos, final Promise promise) {
        super.sendEventIntFromApp( eventID, controlAttribute, controlValue, targetKeyhash,qos,promise);
    }
    @Override
    @ReactMethod
    public void sendEventHexFromApp(int eventID,String controlAttribute,byte[] hexdata , String target ,int qos,  final Promise promise) {
        super.sendEventHexFromApp( eventID,controlAttribute,hexdata,target,qos, promise);
    }

    @ReactMethod
    public void sendEventToReadDevAttrFromAPP(int eventID, String targetKeyhash, String attrName, int type, int qos,  final Promise promise) {
        super.sendEventToReadDevAttrFromAPP( eventID, targetKeyhash, attrName, type, promise);
    }

    @Override
    @ReactMethod
    public void sendEventFromChildDev(int eventID, int dataType, String name, String valueStr, int valueInt, byte[] valueHexBytes, String targetKeyhash, String childKeyhash, int qos, final Promise promise) {
        super.sendEventFromChildDev(eventID, dataType, name, valueStr, valueInt, valueHexBytes, targetKeyhash, childKeyhash, qos, promise);
    }

    @Override
    @ReactMethod
    public void sendEventStrFromChildDev(int eventID,String controlAttribute,String  controlValue ,String targetKeyhash,String childKeyhash, int qos,final Promise promise) {
        super.sendEventStrFromChildDev( eventID,controlAttribute,controlValue,targetKeyhash,childKeyhash,qos, promise);
    }
    @Override
    @ReactMethod
    public void sendEventIntFromChildDev(int eventID, String controlAttribute, int controlValue, String targetKeyhash,String childKeyhash, int qos,final Promise promise) {
        super.sendEventIntFromChildDev( eventID, controlAttribute, controlValue, targetKeyhash,childKeyhash,qos,promise);
    }
    @Override
    @ReactMethod
    public void sendEventHexFromChildDev(int eventID,String controlAttribute,byte[] hexdata , String targetKeyhash ,String childKeyhash, int qos, final Promise promise) {
        super.sendEventHexFromChildDev( eventID,controlAttribute,hexdata,targetKeyhash,childKeyhash, qos, promise);
    }

    @Override
    @ReactMethod
    public void sendEventToReadDevAttrFromChildDev(int eventID, String targetKeyhash, String childKeyhash, String attrName, int type, final Promise promise) {
        super.sendEventToReadDevAttrFromChildDev( eventID, targetKeyhash, childKeyhash, attrName, type, promise);
    }

    /**
     * 微信登录分享，检查是否安装微信
     * @param promise
     * @return
     */
    @ReactMethod
    public boolean isInstallWechatAPP(final Promise promise){
        // Rejects with 201 and returns false when the WeChat SDK throws. Otherwise it resolves and
        // returns whether WeChat is installed.
        boolean isInstall = false;
        try {
            IWXAPI iwxapi = WXAPIFactory.createWXAPI(MainApplication.getInstance().getApplicationContext(), Contants.APPID_weiChat, true);
            iwxapi.registerApp(Contants.APPID_weiChat);
            isInstall = iwxapi.isWXAppInstalled();
            promise.resolve(isInstall);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("201", "wechat sdk error:"+e);
        }
        return isInstall;
    }
    @Override
    @ReactMethod
    public void getCurrentRNMainJSCodeDescWithApp(final Promise promise){
        super.getCurrentRNMainJSCodeDescWithApp(promise);
    }
    @ReactMethod
    public void registNotificationChannel(ReadableMap msg, final Promise promise){
        // A null map resolves false at once.
        if(msg==null){ promise.resolve(false); return; }
        try {
            Context context = getReactApplicationContext();
            NotificationManager manager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel is registered only when both channelId and channelName are present.
            // Otherwise nothing is registered and the promise resolves false.
            boolean isHas = msg.hasKey("channelId") && msg.hasKey("channelName");
            if(isHas){
                // channelId is used as the Android channel id, and channelName is the label shown
                // in system settings.
                String channelId = msg.getString("channelId");
                String channelName = msg.getString("channelName");
                String ring = null;
                if(msg.hasKey("ring"))
                    ring = msg.getString("ring");
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                // Defaults to the system ringtone. A known ring name replaces it below with a raw
                // resource from the app package.
                Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if(ring!=null){
                    int i = 0;
                    try {
                        String pkgName = context.getPackageName();
                        if("ring".equals(ring)){
                            i = R.raw.ring;
                        }
                        if("beep".equals(ring)){
                            i = R.raw.beep;
                        }
                        if("wenming".equals(ring)){
                            i = R.raw.wenming;
                        }
                        if(i>0){
                            ringUri = Uri.parse("android.resource://" + pkgName + "/" + (i==0 ? R.raw.ring : i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                // Channels exist only from Android O (API 26). On older versions nothing is
                // created, but the promise still resolves true when both keys were given.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // High importance with the chosen sound, vibration and lights. Android keeps
                    // these settings once the channel exists, so a later call with the same id
                    // cannot change the sound.
                    NotificationChannel channel = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_HIGH);
                    channel.setSound(ringUri, builder.build());
                    channel.enableVibration(true);
                    channel.enableLights(true);
                    manager.createNotificationChannel(channel);
                }
            }
            // Resolves whether both keys were present, not whether a channel was actually created.
            promise.resolve(isHas);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading the map or creating the channel rejects with 201 and the
            // exception text.
            promise.reject("201", "" + e);
        }
    }


    @ReactMethod
    public void starMonitorRegionInCurrentLocationWithKeyhash(String keyhash, String radius, String geofenceId, final Promise promise){
        // The util fixes its own radius and starts the location updates; the device's name comes from the device list.
        LocationMonitorUtil util = LocationMonitorUtil.getInstance(getReactApplicationContext());
        // The device name is looked up in the SDK's device list. The last device whose keyhash
        // matches wins, and no match leaves the name null.
        zySdk.getDevListWithSomeAttrs((devs, retCode, msg) -> {
            String devName = null;
            for (int i = 0; devs != null && i < devs.size(); i++) {
                if (devs.get(i).getKeyhash().equals(keyhash)) devName = devs.get(i).getDevNameAttrValue();
            }
            util.addProximityAlert(keyhash, devName, null);
            // Resolves 200 after the alert is added, whatever retCode the list call returned.
            promise.resolve(200);
        });
    }

}
