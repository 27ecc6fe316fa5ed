/*
 * Exposes video, camera, talk and recording controls to JS as a React Native module. Most methods
 * forward to the MainActivity singleton or to ZYITWatt.getInstance(); calls that need ZYITWatt
 * return silently when it has no instance. hasInitWatt mirrors MainActivity.hasInit(): several
 * methods refresh it, and destroyLib clears it. Initialisation runs MainActivity.initWatt through
 * runOnUiThread. Record playback sets MainActivity's play-recorder flag when it starts, and
 * stopPlayRecord clears it and stops both playback paths. Getters resolve their value through the
 * Promise that JS passes in.
 */
package com.garvira.zyit;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.garvira.MainActivity;
import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.sdk.entity.DeviceCameraInfo;
import com.alnolor.sdk.entity.MediaInfoRecorderEntity;
import com.norterix.watt.ZYITWatt;
import com.norterix.watt.ipcdev.enums.VideoQualityLevel;
import com.norterix.watt.ipcdev.recorder.PlayRecorderManager;

public class WattModule extends ReactContextBaseJavaModule {

    /**
     * Also the value of getName, so renaming it changes the name JS uses to reach this module.
     */
    String TAG = "WattModule";
    private boolean hasInitWatt = false;

    public WattModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * return the module name in js.
     */
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Reads hasInit and, when it is false, asks the UI thread to run initWatt with all-null
     * arguments. runOnUiThread runs the task at once only when called on the UI thread; from any
     * other thread the task is queued, so the re-read that follows can still be false. It returns
     * true on every path.
     */
    private boolean checkHasInitWatt() {
        hasInitWatt = MainActivity.getInstance().hasInit();
        if (!hasInitWatt) {
            MainActivity.getInstance().runOnUiThread(() -> {
                Log.d(TAG, "checkHasInitWatt...then .to init Watt");
                MainActivity.getInstance().initWatt(null, null, null, null);
            });
            hasInitWatt = MainActivity.getInstance().hasInit();
        }
        return true;
    }

    /**
     * JS receives the value through the promise; the boolean return is for Java callers, and
     * stopVideo calls this with a null promise, which the null check allows.
     */
    @ReactMethod
    public boolean hasInitWattSDK(Promise promise) {
        hasInitWatt = MainActivity.getInstance().hasInit();
        if (promise != null) {
            promise.resolve(hasInitWatt);
        }
        return hasInitWatt;
    }


    @ReactMethod
    public boolean isJoined(Promise promise) {
        boolean isJoined = MainActivity.getInstance().isJoined();
        if (promise != null) {
            promise.resolve(isJoined);
        }
        return isJoined;
    }


    @ReactMethod
    public boolean isConnected(Promise promise) {
        boolean isConnected = MainActivity.getInstance().isConnected();
        if (promise != null) {
            promise.resolve(isConnected);
        }
        return isConnected;
    }

    @ReactMethod
    public void getKeyhashIPC(Promise promise) {
        String keyhash = MainActivity.getInstance().getKeyhashIPC();
        if (promise!=null){
            promise.resolve(keyhash);
        }
    }

    @ReactMethod
    public void getProgressIPCPlay(Promise promise) {
        int progress = MainActivity.getInstance().getProgressIPCPlay();
        if (promise!=null){
            promise.resolve(progress);
        }
    }

    /**
     * Queues initWatt on the UI thread and refreshes hasInitWatt immediately, so the cached flag
     * may be read before the queued initialisation has run.
     */
    @ReactMethod
    public void initWatt(final String url, final String server, final String userName, final String userPwd) {
        MainActivity.getInstance().runOnUiThread(() -> {
            Log.d(TAG, "ReactMethod...then .to init Watt");
            MainActivity.getInstance().initWatt(url, server, userName, userPwd);
        });
        hasInitWatt = MainActivity.getInstance().hasInit();
    }

    /**
     * Requests initialisation through checkHasInitWatt but does not wait for it before starting
     * the video.
     */
    @ReactMethod //标注了@ReactMethod的方法，为React Native暴露的接口
    public void startVideo(String keyhash, String pwd, int timeLimit) {
        checkHasInitWatt();
        Log.d(TAG, "watt startPlayVideo... " + keyhash);
        MainActivity.getInstance().startVideo(keyhash, pwd, timeLimit);
    }


    /**
     * Returns without doing anything when the SDK is not yet initialised, so a stop sent before
     * initWatt is a no-op.
     */
    @ReactMethod
    public void stopVideo(String keyhash) {
        if(!hasInitWattSDK(null)){
            return;
        }
        Log.d(TAG, "watt stopPlayVideo... " + keyhash);
        checkHasInitWatt();
        MainActivity.getInstance().stopVideo(keyhash);
    }

    /**
     * Passes reqId through to ZYITWatt unchanged; when ZYITWatt has no instance, nothing is sent
     * and JS gets no reply.
     */
    @ReactMethod
    public void record(int reqId,String keyhash){
        if(ZYITWatt.getInstance() == null){
            return;
        }

         ZYITWatt.getInstance().toCaptureRecordMedia(reqId,keyhash);
    }

    @ReactMethod
    public void capture(int reqId,String keyhash){
        if(ZYITWatt.getInstance() == null){
            return;
        }
        ZYITWatt.getInstance().toCapturePicture(reqId,keyhash);
    }

    /**
     * The JS level is an index into this array: 0 is Super, 1 High, 2 Standard, 3 Fluent.
     */
    private VideoQualityLevel[] qualitys = new VideoQualityLevel[]{VideoQualityLevel.Super,
                VideoQualityLevel.High,
                VideoQualityLevel.Standard,
                VideoQualityLevel.Fluent};
    @ReactMethod
    public void quality(int reqId,String keyhash,int level){
        if(ZYITWatt.getInstance() == null){
            return;
        }
        // An out-of-range level falls back to the first entry: level 2 gives Standard, while level
        // 4 or -1 gives Super.
        ZYITWatt.getInstance().setVideoQuality(reqId,keyhash, level >= 0 && level < qualitys.length ? qualitys[level]:qualitys[0]);
    }

    @ReactMethod
    public void startVideoStream(int reqId,String keyhash){
        if(ZYITWatt.getInstance() == null){
            return;
        }
        ZYITWatt.getInstance().startReceiveStream(reqId,keyhash);
    }
    /**
     * Pauses the stream rather than stopping it, and only when MainActivity exists and its
     * shouldStopStream check returns true; otherwise the call is ignored.
     */
    @ReactMethod
    public void stopVideoStream(int reqId,String keyhash){
        if(MainActivity.getInstance() == null ||
                !MainActivity.getInstance().shouldStopStream()){
            return;
        }

        if(ZYITWatt.getInstance() == null){
            Log.w(TAG, "shouldStopStream is no. maybe is jvb and client count is't 2");
            return;
        }
        ZYITWatt.getInstance().pauseReceiveStream(reqId,keyhash);
    }

    @ReactMethod
    public void switchIPCAudio(int reqId,String keyhash,boolean open){
        if(ZYITWatt.getInstance() == null){
            return;
        }

        ZYITWatt.getInstance().setSwitchIPCAudio(reqId, keyhash,open);
    }

    @ReactMethod
    public void switchLocalAudio(boolean open){
        if(ZYITWatt.getInstance() == null){
            return;
        }

        ZYITWatt.getInstance().switchLocalAudio(open);
    }

    @ReactMethod
    public void startSpeak(String keyhash){
        if(ZYITWatt.getInstance() == null){
            return;
        }
        // Uses a fixed request id, 998 here and 999 in stopSpeak, instead of a caller-supplied
        // reqId.
        ZYITWatt.getInstance().startTalk(998,keyhash);
    }

    @ReactMethod
    public void stopSpeak(String keyhash){
        if(ZYITWatt.getInstance()  == null){
            return;
        }
        ZYITWatt.getInstance().stopTalk(999,keyhash);
    }


    @ReactMethod
    public void videoFlip(int reqId,String keyhash,boolean flip){
        if(ZYITWatt.getInstance() == null){
            return;
        }
        ZYITWatt.getInstance().setVideoFlip(reqId,keyhash,flip);
    }

    @ReactMethod
    public void hideUI(String keyhash){
            MainActivity.getInstance().hideUIVideo(keyhash);
    }

    @ReactMethod
    public void showUI(String userId, ReadableMap devQueryMap){
        // An exception from showUIVideo is printed and swallowed, so JS gets no error.
        try {
            MainActivity.getInstance().showUIVideo(userId, devQueryMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resolves the promise with the play result before parsing capture for the seek bar. A parse
     * or seek-bar failure after that is printed and swallowed, so JS still sees the earlier
     * result.
     */
    @ReactMethod
    public void startPlayRecordNewWithCaptureStr(String keyhash,String capture,Promise promise){
        MainActivity.getInstance().setPlayRecorderFlag(true);
        ZYAccountSDK zyAccountSDK = ZYAccountSDK.getZYAccountSDKInstance(getReactApplicationContext());
        boolean success = PlayRecorderManager.getInstance(zyAccountSDK).play(keyhash,capture);
        Log.d(TAG, "play record:" + success + ":" + capture);
        if(promise != null){
            promise.resolve(new Boolean(success));
        }
        try {
            MediaInfoRecorderEntity mediaInfoorderEntity = new MediaInfoRecorderEntity();
            mediaInfoorderEntity.parseStrMediaInfo(capture);
            System.out.println("play record keyhash:" + keyhash + mediaInfoorderEntity);
            MainActivity.getInstance().getPlayRecordSeekBarViewUtil().setMediaInfoRecorder(mediaInfoorderEntity);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void startPlayRecordNew(String keyhash,String fileName,String sign){
        // The flag is set before the null check, so it is true after this call whether or not
        // playback started; stopPlayRecord clears it.
        MainActivity.getInstance().setPlayRecorderFlag(true);
        if(ZYITWatt.getInstance() == null){
            return;
        }
        ZYITWatt.getInstance().startPlayRecord(keyhash,fileName,sign);
    }

    @ReactMethod
    public void startPlayRecord(String keyhash,String fileName,int mediaType,int frames, int size,int codecFormat){
        MainActivity.getInstance().setPlayRecorderFlag(true);
        if(ZYITWatt.getInstance() == null){
            return;
        }
        ZYITWatt.getInstance().startPlayRecord(keyhash,fileName,mediaType,frames,size,codecFormat);
    }

    /**
     * Stops both record-playback paths, ZYITWatt (used by startPlayRecord and startPlayRecordNew)
     * and PlayRecorderManager (used by startPlayRecordNewWithCaptureStr), because either may be
     * running. The seek bar is hidden on the UI thread.
     */
    @ReactMethod
    public void stopPlayRecord(){
        MainActivity.getInstance().setPlayRecorderFlag(false);
        if(ZYITWatt.getInstance() != null){
            ZYITWatt.getInstance().stopPlayRecord();
        }
        PlayRecorderManager.getInstance(ZYAccountSDK.getZYAccountSDKInstance(getReactApplicationContext())).stopCurrent();
        MainActivity.getInstance().runOnUiThread(()->{
            try {
                MainActivity.getInstance().getPlayRecordSeekBarViewUtil().hideAndStopProgressing();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Clears the cached flag first, then tears down ZYITWatt if it has an instance, then
     * MainActivity's Watt state; after this, checkHasInitWatt will request initialisation again.
     */
    @ReactMethod
    public void destroyLib(){
        hasInitWatt = false;
        Log.d(TAG, "watt stopPlayVideo...destroyLib");
        if (ZYITWatt.getInstance() != null) {
            ZYITWatt.getInstance().destroyLib();
        }
        MainActivity.getInstance().destroyLibWatt();
    }

    /***
     * 获取基本数据
     */
    private String getStrValueFromMap(ReadableMap map, String key,String defaultV){
        // Returns defaultV for a null key, a null map, an absent key or a null value, so {"type":
        // null} and {} both give defaultV for "type".
        if(key == null){
            return defaultV;
        }
        if(map == null || !map.hasKey(key)){
            return defaultV;
        }

        if(map.getString(key) == null){
            return defaultV;
        }

        return map.getString(key);
    }

    /**
     * Copies seven string fields from the JS map into a DeviceCameraInfo; any field that is
     * missing or null is set to null.
     */
    @ReactMethod
    public void initYSEZCameraInfo(ReadableMap map){
        DeviceCameraInfo cameraInfo = new DeviceCameraInfo();
        cameraInfo.setAccessToken(getStrValueFromMap(map,"accessToken",null));
        cameraInfo.setCameraId(getStrValueFromMap(map,"cameraId",null));
        cameraInfo.setDevName(getStrValueFromMap(map,"devName",null));
        cameraInfo.setOriginalPassword(getStrValueFromMap(map,"originalPassword",null));
        cameraInfo.setPassword(getStrValueFromMap(map,"password",null));
        cameraInfo.setType(getStrValueFromMap(map,"type",null));
        cameraInfo.setOther(getStrValueFromMap(map,"other",null));
        MainActivity.getInstance().initYSEZCameraInfo(cameraInfo);
    }


    /**
     * Builds DeviceCameraInfo with the same seven-field mapping as initYSEZCameraInfo, and passes
     * keyhash separately to MainActivity.
     */
    @ReactMethod
    public void startPlayYSEZCamera(String keyhash, ReadableMap map){
        DeviceCameraInfo cameraInfo = new DeviceCameraInfo();
        cameraInfo.setAccessToken(getStrValueFromMap(map,"accessToken",null));
        cameraInfo.setCameraId(getStrValueFromMap(map,"cameraId",null));
        cameraInfo.setDevName(getStrValueFromMap(map,"devName",null));
        cameraInfo.setOriginalPassword(getStrValueFromMap(map,"originalPassword",null));
        cameraInfo.setPassword(getStrValueFromMap(map,"password",null));
        cameraInfo.setType(getStrValueFromMap(map,"type",null));
        cameraInfo.setOther(getStrValueFromMap(map,"other",null));
        MainActivity.getInstance().startPlayYSEZCamera(keyhash,cameraInfo);
    }

    @ReactMethod
    public void stopPlayYSEZCamera(){
        MainActivity.getInstance().stopPlayYSEZCamera();
    }

    @ReactMethod
    public void switchIPCAudioEZ(boolean open){
        MainActivity.getInstance().switchIPCAudioEZ(open);
    }

    @ReactMethod
    public void startSpeakEZ(){
        MainActivity.getInstance().startSpeakEZ();
    }

    @ReactMethod
    public void stopSpeakEZ(){
        MainActivity.getInstance().stopSpeakEZ();
    }

    /**
     * Forwards the four values from JS unchanged to MainActivity.onVideoScrollView.
     */
    @ReactMethod
    public void onVideoScrollView(double w,double h,double l,double t){
        MainActivity.getInstance().onVideoScrollView(w,h,l,t);
    }
}
