/*
 * Sends commands from native code to the React Native JavaScript layer. Each method builds a
 * WritableNativeMap of parameters and picks a command name from ReactNativeCMDType. It then passes
 * both through emitEvent to the ReactEmitEventRunnableDao supplied at construction. When that
 * runnable is null, commands are dropped with a warning log and nothing is thrown. The
 * record-playback methods also toggle the runnable's audio mode: on after starting playback, off
 * after stopping.
 */
package com.norterix.watt.ipcdev;

import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.norterix.watt.ipcdev.internal.dao.ReactEmitEventRunnableDao;
import com.norterix.watt.ipcdev.internal.dao.ReactNativeCmdDao;
import com.norterix.watt.ipcdev.internal.enums.ReactNativeCMDType;
import com.norterix.watt.ipcdev.recorder.msg.enums.SessionFuncType;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 发送指令给RN端
 */
public class ReactNativeCMDUtil implements ReactNativeCmdDao {

    /**
     * Set by the constructor, so getInstance returns null before any instance is built, and the
     * most recently constructed one afterwards.
     */
    private static ReactNativeCMDUtil instance;
    public static ReactNativeCMDUtil getInstance() {
        return instance;
    }

    private ReactEmitEventRunnableDao emitEventRunnable;
    public ReactNativeCMDUtil(ReactEmitEventRunnableDao emitEventRunnable){
        instance = this;
        this.emitEventRunnable = emitEventRunnable;
    }

    /**
     * Single exit point for every command. With a null runnable, the command is only logged and is
     * lost.
     */
    public void emitEvent(String cmd, WritableNativeMap params) {

        if(emitEventRunnable != null){
            emitEventRunnable.sendCmdWithEmitEvent(cmd, params);
        }else {
            Log.w("WattEmitEvent", "emit is null, can't emit event");
        }
    }

    private void switchAudioEnable(boolean enable){
        if(emitEventRunnable != null){
            emitEventRunnable.switchAudioModeEnable(enable);
        }else {
            Log.w("WattEmitEvent", "can't set switch audio enable");
        }
    }


    /**
     * 客户端退出JS层SDK
     */
    @Override
    public void destroyLib(){
        emitEvent(ReactNativeCMDType.destroyLibDisconnect.getCmd(), new WritableNativeMap());
    }

    /**
     * 发送Webrtc-Stun-Turn服务器信息给JS层
     * @param stunTurnServersList
     */
    @Override
    public void setSturnServers(ArrayList<Bundle> stunTurnServersList){

        // A null or empty list logs a warning and returns without emitting any command.
        if(stunTurnServersList == null || stunTurnServersList.size() == 0){
            Log.w("SDK", "none server(stun and turn)");
            return;
        }

        String cmd = ReactNativeCMDType.setSturnServers.getCmd();
        WritableNativeMap params = new WritableNativeMap();
        // Each Bundle becomes one element of the array sent under the key stunServers.
        WritableArray servers = Arguments.fromList(stunTurnServersList);
        params.putArray("stunServers", servers);
        Log.i("Test::", "java.setSturnServers:" + params+"==="+Arguments.fromList(stunTurnServersList));
        emitEvent(cmd, params);
    }


    /**
     * 追看前准备
     * @param keyhash
     * @param password
     * @param timeout
     */
    @Override
    public void startPlayVideoReady(String keyhash, String password, int timeout){

        String cmd = ReactNativeCMDType.startReadyPlay.getCmd();
        WritableNativeMap params = new WritableNativeMap();
        params.putString("keyhash", keyhash);
        params.putString("password", password);
        // The timeout argument is sent under the key timeLimit.
        params.putInt("timeLimit", timeout);

        emitEvent(cmd, params);
    }

    /**
     * 停止追看
     */
    @Override
    public void stopPlayVideo(String keyhash) {
        String cmd = ReactNativeCMDType.stopPlay.getCmd();
        WritableNativeMap params = new WritableNativeMap();
        params.putString("keyhash", keyhash);
        emitEvent(cmd, params);
    }

    @Override
    public void setDevicePassword(String keyhash, String password) {
        String cmd = ReactNativeCMDType.setVideoPwd.getCmd();
        WritableNativeMap params = new WritableNativeMap();
        params.putString("password", password);
        params.putString("keyhash", keyhash);
        emitEvent(cmd, params);
    }

    @Override
    public void switchLocalAudio(boolean selected) {
        String cmd = ReactNativeCMDType.localAudioMute.getCmd();
        WritableNativeMap params = new WritableNativeMap();
        // The JS side receives a mute flag, so selected true sends mute false, and selected false
        // sends mute true.
        params.putBoolean("mute", !selected);
        emitEvent(cmd, params);
    }

    /**
     * 回放SDCar录像
     * @param id            设备keyhash或用户ID
     * @param fileName      文件名
     * @param mediaType     媒体类型
     * @param frames        帧数
     * @param size          大小
     * @param codecFormat   编码格式
     */
    @Override
    public void startPlayRecord(String id, String fileName, int mediaType, int frames, int size, int codecFormat) {
        String cmd = ReactNativeCMDType.playRecorder.getCmd();
        WritableNativeMap params = new WritableNativeMap();
        params.putString("id", id);
        params.putString("fileName", fileName);
        params.putInt("mediaType", mediaType);
        params.putInt("frames", frames);
        params.putInt("size", size);
        // The codec format is sent under the key format.
        params.putInt("format", codecFormat);
        emitEvent(cmd, params);
        // Audio mode is switched on only after the play command has been emitted.
        switchAudioEnable(true);
    }

    @Override
    public void startPlayRecord(String id, String fileName, String sign) {
        // Delegates with no offset info, which results in an empty offsetInfo map being sent.
        startPlayRecord(id,fileName,sign, null);
    }

    @Override
    public void startPlayRecord(String id, String fileName, String sign, JSONObject offsetInfo) {
        String cmd = ReactNativeCMDType.playRecorder.getCmd();
        WritableNativeMap params = new WritableNativeMap();
        params.putString("id", id);
        params.putString("fileName", fileName);
        params.putString("sign", sign);
        // The offsetInfo entry is always sent, and stays empty when offsetInfo is null.
        WritableNativeMap offsetMap = new WritableNativeMap();
        if(offsetInfo != null){
            // Missing keys read as 0 through optInt and optLong. Long values are stored with
            // putDouble because the map has no long setter; for example, a time of 1500 becomes
            // 1500.0.
            offsetMap.putInt("duration", offsetInfo.optInt("duration"));
            offsetMap.putDouble("vs", offsetInfo.optLong("vs"));
            offsetMap.putDouble("vl", offsetInfo.optLong("vl"));
            offsetMap.putDouble("as", offsetInfo.optLong("as"));
            offsetMap.putDouble("al", offsetInfo.optLong("al"));
            offsetMap.putDouble("time", offsetInfo.optLong("time"));
        }
        params.putMap("offsetInfo", offsetMap);
        emitEvent(cmd, params);
        switchAudioEnable(true);
    }

    /**
     * 客户端停止回放SDCar录像
     */
    @Override
    public void stopPlayRecord() {
        String cmd = ReactNativeCMDType.stopPlayRecorder.getCmd();
        WritableNativeMap params = new WritableNativeMap();
        emitEvent(cmd, params);
        // Audio mode is switched off after the stop command, matching the switch-on in
        // startPlayRecord.
        switchAudioEnable(false);
    }

    /**
     * 通知JS层执行native_bootstrap
     * @param keyhash
     */
    @Override
    public void nativeBootstrap(String keyhash){

        String cmd = ReactNativeCMDType.native_bootstrap.getCmd();
        WritableNativeMap params = new WritableNativeMap();
        params.putString("keyhash", keyhash);
        emitEvent(cmd, params);
    }


    /**
     * Writes funcType into the caller's map before emitting, so the map passed in is modified and
     * then handed on.
     */
    public void onPlayRecorderSessionInfo(SessionFuncType sessionFuncType, WritableNativeMap params){
        params.putString("funcType", sessionFuncType.getType());
        emitEvent(ReactNativeCMDType.PlayRecorder_Session_Info.getCmd(), params);
    }

}
