/*
 * Turns SDK callbacks into React Native events: each callback builds a fresh WritableMap and hands
 * it to ZYIT.emitEvent on one of three channels. Connection lifecycle callbacks go to
 * Contants.IOTStateEvent with a desc string and an isConnected flag. Login results go to
 * Contants.ZYSDKLoginStateEvent with func, retcode and success. Device event callbacks go to
 * Contants.IOTEventChange with a func field that JS can switch on. The only mutable state is
 * mIsIOTConnect, which the connect, disconnect, pause and stop callbacks update and isIOTConnect
 * exposes to Java callers.
 */
package com.garvira.zyit;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.garvira.MainActivity;
import com.garvira.MainApplication;
import com.garvira.ZYIT;
import com.garvira.zyit.entity.AllEntityRN;
import com.alnolor.client.ALNOLORClientStateListener;
import com.alnolor.client.exceptions.ALNOLORException;
import com.alnolor.common.endpoint.gen.ZyEventData;
import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.sdk.ZYBaseSDK;
import com.alnolor.sdk.dao.ZYSDKLoginStateListener;
import com.alnolor.zy.event.ZYEventResponseListenerWithResponse;
import com.alnolor.protocol.status.Online;

public class IOTStateListener implements Online.IOTOnlineListener,
        ALNOLORClientStateListener, ZYSDKLoginStateListener, ZYEventResponseListenerWithResponse {
    private String TAG = "IOTStateListener";
    /**
     * Set true only by onIOTConnect and set false by onIOTDisConnect, onPaused and onStopped;
     * every other callback leaves it alone, so after a pause followed by onResumed it stays false
     * until the next onIOTConnect.
     */
    private boolean mIsIOTConnect;

    /**
     * Used in log output, and in sdkLoginSuccess to decide whether a successful login also updates
     * OS push settings.
     */
    public ZYBaseSDK zySdk;

    public IOTStateListener(ZYBaseSDK sdk) {
        super();
        zySdk = sdk;
    }

    public boolean isIOTConnect() {
        return mIsIOTConnect;
    }

    /**
     * The only callback whose payload carries isConnected true; every other IOTStateEvent payload
     * sends false.
     */
    @Override
    public void onIOTConnect() {
        mIsIOTConnect = true;
        WritableMap map = Arguments.createMap();
        Log.w(TAG, "call.js.onIOTConnect " + Thread.currentThread() + zySdk);
        map.putString("desc", "onIOTConnect");
        map.putBoolean("isConnected", true);
        ZYIT.emitEvent(Contants.IOTStateEvent, map);
    }

    @Override
    public void onIOTDisConnect() {
        mIsIOTConnect = false;
        Log.w(TAG, "call.js.onIOTDisConnect " + Thread.currentThread()+ zySdk);
        WritableMap map = Arguments.createMap();
        map.putString("desc", "onIOTDisConnect");
        map.putBoolean("isConnected", false);
        ZYIT.emitEvent(Contants.IOTStateEvent, map);
    }

    /**
     * Reports isConnected false even though the client has started, so JS should treat only an
     * onIOTConnect payload as connected.
     */
    @Override
    public void onStarted() {
        Log.w(TAG, "call.js.onStarted " + Thread.currentThread()+ zySdk);
        WritableMap map = Arguments.createMap();
        map.putString("desc", "onStarted");
        map.putBoolean("isConnected", false);
        ZYIT.emitEvent(Contants.IOTStateEvent, map);
    }

    /**
     * The exception is not forwarded to JS; the payload carries only the desc name and isConnected
     * false, as in the other failure callbacks.
     */
    @Override
    public void onStartFailure(ALNOLORException e) {
        Log.w(TAG, "onStartFailure");
        WritableMap map = Arguments.createMap();
        map.putString("desc", "onStartFailure");
        map.putBoolean("isConnected", false);
        ZYIT.emitEvent(Contants.IOTStateEvent, map);
    }


    @Override
    public void onPaused() {
        mIsIOTConnect = false;
        WritableMap map = Arguments.createMap();
        map.putString("desc", "onPaused");
        map.putBoolean("isConnected", false);
        ZYIT.emitEvent(Contants.IOTStateEvent, map);
    }

    /**
     * JS receives desc "onPausedFailure" here, so a JS handler must match that exact string rather
     * than the method name.
     */
    @Override
    public void onPauseFailure(ALNOLORException e) {
        WritableMap map = Arguments.createMap();
        map.putString("desc", "onPausedFailure");
        map.putBoolean("isConnected", false);
        ZYIT.emitEvent(Contants.IOTStateEvent, map);
    }

    /**
     * Does not touch mIsIOTConnect and reports isConnected false, so a resume alone never marks
     * the link as connected.
     */
    @Override
    public void onResumed() {
        WritableMap map = Arguments.createMap();
        map.putString("desc", "onResumed");
        map.putBoolean("isConnected", false);
        ZYIT.emitEvent(Contants.IOTStateEvent, map);
    }

    @Override
    public void onResumeFailure(ALNOLORException e) {
        WritableMap map = Arguments.createMap();
        map.putString("desc", "onResumeFailure");
        map.putBoolean("isConnected", false);
        ZYIT.emitEvent(Contants.IOTStateEvent, map);
    }

    @Override
    public void onStopped() {
        mIsIOTConnect = false;
        WritableMap map = Arguments.createMap();
        map.putString("desc", "onStopped");
        map.putBoolean("isConnected", false);
        ZYIT.emitEvent(Contants.IOTStateEvent, map);
    }

    @Override
    public void onStopFailure(ALNOLORException e) {
        WritableMap map = Arguments.createMap();
        map.putString("desc", "onStopFailure");
        map.putBoolean("isConnected", false);
        ZYIT.emitEvent(Contants.IOTStateEvent, map);
    }


    /**
     * sdk 登录成功
     */
    @Override
    public void sdkLoginSuccess() {
        // Push settings are changed only when MainActivity already holds a push channel id and
        // this listener wraps a ZYAccountSDK; any other SDK type emits the login event without the
        // push update.
        if (MainActivity.getInstance().isPushChannelIdNotNull()) {
            if (this.zySdk instanceof ZYAccountSDK) {
                MainApplication.getInstance().modifyOSPush("sdkLoginSuccess", true);
            }
        }
        System.out.println(" 20230804 sdkLoginSuccess" +
                ", url:" + this.zySdk.getZotUrlBaseStr() + ",zySdk:" + this.zySdk +
                " .." + Thread.currentThread());
        WritableMap map = Arguments.createMap();
        map.putString("func", "sdkLoginSuccess");
        // Success always sends retcode 200, so JS can check one field across success and failure
        // payloads.
        map.putInt("retcode", 200);
        map.putBoolean("success", true);
        ZYIT.emitEvent(Contants.ZYSDKLoginStateEvent, map);
    }

    /**
     * sdk 登录失败,回调 errDesc 为登录失败 原因,retcode为错误码
     *
     * @param errDesc 错误原因
     * @param retcode 错误码
     */
    @Override
    public void sdkLoginFailure(int retcode, java.lang.String errDesc) {
        // retcode and errDesc come straight from the SDK and are passed to JS unchanged under
        // "retcode" and "error".
        System.out.println(retcode + " 20230804 sdkLoginFailure " + errDesc +
                ", url:" + this.zySdk.getZotUrlBaseStr() + ",zySdk:" + this.zySdk +
                " .." + Thread.currentThread());
        WritableMap map = Arguments.createMap();
        map.putString("func", "sdkLoginFailure");
        map.putString("error", errDesc);
        map.putInt("retcode", retcode);
        map.putBoolean("success", false);
        ZYIT.emitEvent(Contants.ZYSDKLoginStateEvent, map);
    }

    /**
     * Nests the attribute fields in an "event" sub-map under the outer func, keyhash and read
     * flags, and sends it on IOTEventChange, which carries several payload shapes that JS tells
     * apart by func.
     */
    @Override
    public void onEventForAPP(ZyEventData zyEventData, String keyhash, boolean isRead,
                              boolean readState) {
        Log.w(TAG, keyhash + " onEventForAPP::" + zyEventData);

        WritableMap map = Arguments.createMap();
        map.putString("func", "onEventForAPP");
        map.putString("keyhash", keyhash);
        map.putBoolean("isRead", isRead);
        map.putBoolean("readState", readState);

        WritableMap eventMap = Arguments.createMap();
        eventMap.putString("name", zyEventData.getAttrName());
        eventMap.putInt("type", zyEventData.getAttrType());
        eventMap.putString("value1", zyEventData.getAttrValue1());
        eventMap.putInt("value2", zyEventData.getAttrValue2());
        // value3 is left out, not sent as an empty array, when the buffer is null, has zero
        // capacity or is not whole 4-byte ints, so JS must treat it as optional.
        if( zyEventData.getAttrValue3() != null && zyEventData.getAttrValue3().capacity() != 0 && zyEventData.getAttrValue3().array().length % 4 == 0) {
            eventMap.putArray("value3", Arguments.fromArray(AllEntityRN.bytesToInts(zyEventData.getAttrValue3().array())));
        }

        map.putMap("event", eventMap);
        ZYIT.emitEvent(Contants.IOTEventChange, map);
    }

    /**
     * Same payload shape as onEventForAPP with an added childKeyhash and func
     * "onEventForChildDev"; unlike onEventForAPP it writes no log line.
     */
    @Override
    public void onEventForChildDev(ZyEventData zyEventData, String keyhash, String childKeyhash,
                                   boolean isRead, boolean readState) {
        WritableMap map = Arguments.createMap();
        map.putString("func", "onEventForChildDev");
        map.putString("keyhash", keyhash);
        map.putString("childKeyhash", childKeyhash);
        map.putBoolean("isRead", isRead);
        map.putBoolean("readState", readState);

        WritableMap eventMap = Arguments.createMap();
        eventMap.putString("name", zyEventData.getAttrName());
        eventMap.putInt("type", zyEventData.getAttrType());
        eventMap.putString("value1", zyEventData.getAttrValue1());
        eventMap.putInt("value2", zyEventData.getAttrValue2());
        // Uses the same three-part check as onEventForAPP, so AllEntityRN.bytesToInts only ever
        // receives a byte array whose length is a multiple of 4.
        if( zyEventData.getAttrValue3() != null && zyEventData.getAttrValue3().capacity() != 0 && zyEventData.getAttrValue3().array().length % 4 == 0) {
            eventMap.putArray("value3", Arguments.fromArray(AllEntityRN.bytesToInts(zyEventData.getAttrValue3().array())));
        }
        map.putMap("event", eventMap);
        ZYIT.emitEvent(Contants.IOTEventChange, map);
    }

    /**
     * Delegates with isRead and readState both false, so JS receives func "onEventForAPP" and
     * cannot tell from the payload that the SDK asked for a response.
     */
    @Override
    public void onEventForAPPNeedResponse(ZyEventData zyEventData, String keyhash) {
        this.onEventForAPP(zyEventData, keyhash, false, false);
    }

    @Override
    public void onEventForChildDevNeedResponse(ZyEventData zyEventData, String keyhash, String childKeyhash) {
        this.onEventForChildDev(zyEventData, keyhash, childKeyhash, false, false);
    }

    /**
     * Child device login or logout results carry no "event" sub-map; JS reads isSuccess, isLogin
     * and childType directly from the top level.
     */
    @Override
    public void onEventForChildDevLoginOrOut(boolean isSuccess, boolean isLogin, String childType, String keyhash) {

        WritableMap map = Arguments.createMap();
        map.putString("func", "onEventForChildDevLoginOrOut");
        map.putString("keyhash", keyhash);
        map.putBoolean("isLogin", isLogin);
        map.putBoolean("isSuccess", isSuccess);
        map.putString("childType",childType);
        ZYIT.emitEvent(Contants.IOTEventChange, map);
    }

    /**
     * Reports the outcome of one sync request, identified by eventId, so JS can match it to the
     * call that started it.
     */
    @Override
    public void onEventSyncResponseWithStatus(boolean isSuccess, int eventId) {
        WritableMap map = Arguments.createMap();
        map.putString("func", "onEventSyncResponseWithStatus");
        map.putBoolean("isSuccess", isSuccess);
        map.putInt("eventId", eventId);
        ZYIT.emitEvent(Contants.IOTEventChange, map);
    }

    /**
     * Carries only the eventId, with no reason, so JS can tell only that the event with that id
     * failed.
     */
    @Override
    public void onEventFailureWithEventId(int eventId) {

        WritableMap map = Arguments.createMap();
        map.putString("func", "onEventFailureWithEventId");
        map.putInt("eventId", eventId);
        ZYIT.emitEvent(Contants.IOTEventChange, map);

    }
}
