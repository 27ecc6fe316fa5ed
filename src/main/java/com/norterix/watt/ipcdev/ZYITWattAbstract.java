/*
 * Abstract base for the device SDK that forwards each stream, quality, flip, motion-detection,
 * audio, talk and capture call to an event helper and returns that helper's string, and forwards
 * each playback, password, local-audio, server-list and teardown call to a React Native command
 * helper. Both helpers and a command-sender holder are built as field initializers when an
 * instance is created. The holder is also passed to the event helper and exposed through the
 * runnable getter and setter. The talk and audio-switch calls touch local audio first and then
 * send the device command. Video event listeners are kept in one static list that every instance
 * shares.
 */
package com.norterix.watt.ipcdev;

import android.os.Bundle;

import com.norterix.watt.ipcdev.dao.OnVideoListener;
import com.norterix.watt.ipcdev.dao.RunnableToSendCMDControl;
import com.norterix.watt.ipcdev.enums.VideoQualityLevel;
import com.norterix.watt.ipcdev.internal.dao.ReactEmitEventRunnableDao;
import com.norterix.watt.ipcdev.internal.dao.ReactNativeCmdDao;
import com.norterix.watt.ipcdev.internal.dao.SDKAPIDao;
import com.norterix.watt.ipcdev.internal.dao.ZyEventApiDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class ZYITWattAbstract implements SDKAPIDao, ReactEmitEventRunnableDao {

    /**
     * Static, so every instance and subclass of this class reads and writes the same list; a
     * listener added through one instance is returned by getAllOnEventListener on any other.
     */
    private static List<OnVideoListener> onVideoEventListeners = new ArrayList<>();

    /**
     * Must stay declared before eventUtil: field initializers run in source order, so moving it
     * below would hand the event helper a null holder.
     */
    private SendCMDControlInternal sendCMDControlInternal = new SendCMDControlInternal();

    private ZyEventApiDao eventUtil = new ZYEventApiUtil(sendCMDControlInternal);

    /**
     * Receives this while the object is still being constructed, before any subclass constructor
     * body has run.
     */
    private ReactNativeCmdDao reactNativeCmdUtil = new ReactNativeCMDUtil(this);//对RN的通信

    /**
     * The runnable lives in the holder that eventUtil was given at construction, so setting it
     * here changes what that shared holder returns to every user of it.
     */
    public RunnableToSendCMDControl getRunnableToSendCMD() {
        return sendCMDControlInternal.getListener();
    }

    public void setRunnableToSendCMD(RunnableToSendCMDControl runnable) {
        sendCMDControlInternal.setListener(runnable);
    }

    //region 函数

    //region 音视频能力




    @Override
    public String startReceiveStream(int keepalive_interval, String key_hash) {
        // Passes keepalive_interval and key_hash through unchanged and returns the event helper's
        // string as is; the other device-command methods below follow the same pattern.
        return eventUtil.startReceiveStream(keepalive_interval, key_hash);
    }

    @Override
    public String pauseReceiveStream(int keepalive_interval, String key_hash) {
        return eventUtil.pauseReceiveStream(keepalive_interval, key_hash);
    }

    @Override
    public String setVideoQuality(int keepalive_interval, String key_hash, VideoQualityLevel videoQuality) {
        return eventUtil.setVideoQuality(keepalive_interval, key_hash, videoQuality);
    }

    @Override
    public String setVideoQualityAttrValue(int keepalive_interval, String key_hash, String attrVideoQuality) {
        return eventUtil.setVideoQualityAttrValue(keepalive_interval, key_hash, attrVideoQuality);
    }

    @Override
    public String setRecordSnapQuality(int keepalive_interval, String key_hash, VideoQualityLevel videoRecordQuality, VideoQualityLevel videoSnapQuality) {
        return eventUtil.setRecordSnapQuality(keepalive_interval, key_hash, videoRecordQuality, videoSnapQuality);
    }

    @Override
    public String setVideoFlip(int keepalive_interval, String key_hash, boolean isUpsideDown) {
        return eventUtil.setVideoFlip(keepalive_interval, key_hash, isUpsideDown);
    }

    @Override
    public String setConfigMotionDetection(int keepalive_interval, String key_hash, boolean isOpen) {
        return eventUtil.setConfigMotionDetection(keepalive_interval, key_hash, isOpen);
    }


    /**
     * The local audio mode is switched before the device command is sent, so it changes even if
     * the returned command string is never used.
     */
    @Override
    public String setSwitchIPCAudio(int keepalive_interval, String key_hash, boolean toTurnOn) {//音视频通道
        //通过本地切换音频模式
        switchAudioModeEnable(toTurnOn);
        return eventUtil.setSwitchIPCAudio(keepalive_interval, key_hash, toTurnOn);
    }

    @Override
    public String startTalk(int keepalive_interval, String key_hash) {
        // Local audio is turned on before the talk command is built; stopTalk mirrors this by
        // turning it off first.
        reactNativeCmdUtil.switchLocalAudio(true);
        return eventUtil.startTalk(keepalive_interval, key_hash);
    }

    @Override
    public String stopTalk(int keepalive_interval, String key_hash) {
        reactNativeCmdUtil.switchLocalAudio(false);
        return eventUtil.stopTalk(keepalive_interval, key_hash);
    }
    //endregion

    //region 录视频 及拍照




    @Override
    public String toCaptureRecordMedia(int keepalive_interval, String key_hash) {
        return eventUtil.toCaptureRecordMedia(keepalive_interval,key_hash);
    }

    @Override
    public String toCaptureRecordVideoOnly(int keepalive_interval, String key_hash) {
        return eventUtil.toCaptureRecordVideoOnly(keepalive_interval, key_hash);
    }

    @Override
    public String toCaptureRecordAudioOnly(int keepalive_interval, String key_hash) {
        return eventUtil.toCaptureRecordAudioOnly(keepalive_interval, key_hash);
    }

    @Override
    public String toCaptureRecord(int keepalive_interval, String key_hash, int recoder_mode) {
        return eventUtil.toCaptureRecord(keepalive_interval, key_hash, recoder_mode);
    }

    @Override
    public String toCapturePicture(int keepalive_interval, String key_hash) {
        return eventUtil.toCapturePicture(keepalive_interval, key_hash);
    }

    //endregion

    //region rn拉流或者下载录像
    /**
     * 拉流前的准备。
     *
     * @param useKeyHash 目前提供密钥hash
     */
    @Override
    public void startPlayVideoReady(String useKeyHash, String password, int noResNetStopTimeSeconds) {
        // noResNetStopTimeSeconds is passed through unchanged, with no range check here.
        reactNativeCmdUtil.startPlayVideoReady(useKeyHash, password, noResNetStopTimeSeconds);
    }

    @Override
    public void stopPlayVideo(String useKeyHash) {
        reactNativeCmdUtil.stopPlayVideo(useKeyHash);
    }

    @Override
    public void setDevicePassword(String useKeyHash, String devicePassword) {//提供一个设备的密码
        reactNativeCmdUtil.setDevicePassword(useKeyHash, devicePassword);
    }

    @Override
    @Deprecated
    public void startPlayRecord(String useKeyHash, String fileName, int mediaType, int frames, int size, int codecFormat) {
        reactNativeCmdUtil.startPlayRecord(useKeyHash, fileName, mediaType, frames, size, codecFormat);
    }

    /****启动播放指定录像
     * 如果录像名就包括了路径，则fileName包括路径
     *
     * @param useKeyHash       选择传递一个当前设备的keyhash，或者设备用户id
     * @param fileName      录像名称
     * @param sign          录像签名
     * @param recordOffset  启动录像的偏移量选项
     */
    @Override
    public void startPlayRecord(String useKeyHash, String fileName, String sign, JSONObject recordOffset) {
        // Of the three startPlayRecord overloads, this one also carries an offset object; the
        // three-argument overload omits it, and the six-argument form is deprecated.
        reactNativeCmdUtil.startPlayRecord(useKeyHash, fileName, sign, recordOffset);
    }

    @Override
    public void startPlayRecord(String useKeyHash, String fileName, String sign) {
        reactNativeCmdUtil.startPlayRecord(useKeyHash, fileName, sign);
    }

    @Override
    public void stopPlayRecord() {
        reactNativeCmdUtil.stopPlayRecord();
    }




    @Override
    public void switchLocalAudio(boolean toTurn) {
        reactNativeCmdUtil.switchLocalAudio(toTurn);
    }


    @Override
    public void setSturnServers(ArrayList<Bundle> sturnServers) {
        reactNativeCmdUtil.setSturnServers(sturnServers);
    }


    /****销毁所有的通知流程，停止流程，销毁各个模块使用的相关内存有关内容
     *
     */
    @Override
    public void destroyLib() {
        // Only the React Native helper is torn down here; the static listener list is left as it
        // is, and clearAllOnEventListener empties it.
        reactNativeCmdUtil.destroyLib();
    }

    //endregion

    //region 其它功能


    @Override
    public void addOnEventListener(OnVideoListener onVideoListener) {
        // The contains check, which compares with equals, keeps each listener in the list at most
        // once, so adding the same listener twice still gives one callback per event.
        if(!onVideoEventListeners.contains(onVideoListener)){
            onVideoEventListeners.add(onVideoListener);
        }
    }

    @Override
    public void removeOnEventListener(OnVideoListener onVideoListener) {
        // remove deletes the first entry equal to the listener; the contains check means an
        // unknown listener is simply ignored.
        if(onVideoEventListeners.contains(onVideoListener)){
            onVideoEventListeners.remove(onVideoListener);
        }
    }

    @Override
    public void clearAllOnEventListener() {
        onVideoEventListeners.clear();
    }


    //endregion

    @Override
    public List<OnVideoListener> getAllOnEventListener(){
        // Returns the live static list rather than a copy, so a caller that changes it changes the
        // listeners seen by every instance.
        return onVideoEventListeners;
    }

    //endregion
}
