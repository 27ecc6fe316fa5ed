/*
 * Bridges JavaScript calls into native code under the module name ExternalAPI. sendEvent reports
 * each event to the OngoingConferenceTracker singleton, forwards it to the BaseReactView matching
 * the given scope, and for the start-play command switches audio off through AudioModeModule. The
 * on…Event callbacks fan out to the ZYITWatt singleton (except P2P status) and then to every
 * OnVideoListener it returns, doing nothing when no instance exists. Synchronous getters and
 * getNativeMethods expose the command strings from ReactNativeCMDType so JS can match event names
 * against them.
 */
package com.norterix.watt;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.module.annotations.ReactModule;
import com.norterix.watt.ipcdev.dao.OnVideoListener;
import com.norterix.watt.ipcdev.internal.enums.ReactNativeCMDType;
import com.norterix.watt.log.ZYITWattLogger;

@ReactModule(name = ExternalAPIModule.NAME)
class ExternalAPIModule extends ReactContextBaseJavaModule {
  public static final String NAME = "ExternalAPI";
  private static final String TAG = "ExternalAPI";

  public ExternalAPIModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Handles an event sent from JS and forwards it to the view of the given scope.
   *
   * @param name the name of the event.
   * @param data the details of the event.
   * @param scope the external API scope of the target view.
   */
  @ReactMethod
  public void sendEvent(String name, ReadableMap data, final String scope) {
    System.out.println("sendEvent.name:"+name+",data="+data+",scope="+scope);
    OngoingConferenceTracker.getInstance().onExternalAPIEvent(name, data);
    // When no view matches (null), forwarding is skipped, while the tracker call above and the
    // start-play check below still run.
    final BaseReactView view = BaseReactView.findViewByExternalAPIScope(scope);
    if (view != null) {
      ZYITWattLogger.d("ExternalAPI Sending event: " + name + " with data: " + data);
      // Exceptions from the view are logged and swallowed, so the start-play check still runs and
      // nothing propagates back over the bridge.
      try {
        view.onExternalAPIEvent(name, data);
      } catch (Exception e) {
        ZYITWattLogger.e(e, "ExternalAPI onExternalAPIEvent: error sending event");
      }
     }
     // Only the start-play command touches audio: enabled audio is switched off, already-disabled
     // audio is left alone, and a missing AudioModeModule is only reported on stderr.
     if(ReactNativeCMDType.startReadyPlay.getCmd().equals(name)){
       AudioModeModule audioModeModule = ReactInstanceManagerHolder.getNativeModule(AudioModeModule.class);
       if(audioModeModule !=null && audioModeModule.isAudioEnable())
         audioModeModule.switchAudioEnable(false);
       else if (audioModeModule ==null){
         System.err.println(name+" :conference state exp:audioModeModule is null");
       }
     }

  }

  /**
   * The ZYITWatt instance is notified before the listeners; one try wraps the whole loop, so a
   * listener that throws keeps the remaining listeners from getting the event.
   */
  @ReactMethod
  public void onErrorEvent(int method, String error, ReadableMap data) {
    ZYITWatt watt = ZYITWatt.getInstance();
    if (watt == null)
      return;
    watt.onEvent(method,error,data);
    try{
      for (OnVideoListener listener:watt.getAllOnEventListener()){
        listener.onEvent(method,error,data);
      }
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Same order and failure behaviour as onErrorEvent, applied to playback progress.
   */
  @ReactMethod
  public void onPlayProgressEvent(int task, String action, ReadableMap data) {
    ZYITWatt watt = ZYITWatt.getInstance();
    if (watt == null)
      return;
    watt.onProgress(task,action,data);
    try{
      for (OnVideoListener listener:watt.getAllOnEventListener()){
        listener.onProgress(task,action,data);
      }
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Same order and failure behaviour as onErrorEvent, applied to client count changes.
   */
  @ReactMethod
  public void onClientCountEvent(String action, ReadableMap data) {
    ZYITWatt watt = ZYITWatt.getInstance();
    if (watt == null)
      return;
    watt.onClientCountChange(action,data);
    try{
      for (OnVideoListener listener:watt.getAllOnEventListener()){
        listener.onClientCountChange(action,data);
      }
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Unlike the other callbacks, the ZYITWatt instance itself is not notified; only its listeners
   * receive the P2P status, though a null instance still returns early.
   */
  @ReactMethod
  public void onP2PStatusEvent(String action, ReadableMap data) {
    ZYITWatt watt = ZYITWatt.getInstance();
    if (watt == null)
      return;
    try{
      for (OnVideoListener listener:watt.getAllOnEventListener()){
        listener.onP2PStatusChange(action,data);
      }
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Blocking synchronous methods hand the command string back as the call's return value, so JS
   * reads it without a promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getStartPlayCmd() {
    return ReactNativeCMDType.startReadyPlay.getCmd();
  }
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getStopPlayCmd() {
    return ReactNativeCMDType.stopPlay.getCmd();
  }
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getSetDeviceMuteCmd() {
    return ReactNativeCMDType.native_remote_device_mute.getCmd();
  }
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getSendMessageCmd() {
    return ReactNativeCMDType.native_send_message.getCmd();
  }
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getSetZYTokenCmd() {
    return ReactNativeCMDType.native_set_zytoken.getCmd();
  }
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getSetDevicePasswordCmd() {
    return ReactNativeCMDType.setVideoPwd.getCmd();
  }
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getSetLocalMuteCmd() {
    return ReactNativeCMDType.localAudioMute.getCmd();
  }
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getSetReceiverVideoQualityCmd() {
    return ReactNativeCMDType.videoQuality.getCmd();
  }

  /**
   * Collects the command string of every ReactNativeCMDType constant, in the declaration order
   * that values() returns.
   */
  @ReactMethod
  public void getNativeMethods(Promise promise) {
    WritableNativeArray array = new WritableNativeArray();
    ReactNativeCMDType[] nativeMethods = ReactNativeCMDType.values();
    for(ReactNativeCMDType nativeMethod:nativeMethods){
      array.pushString(nativeMethod.getCmd());
    }
    // With a null promise the array is built but never delivered.
    if (promise != null) {
      promise.resolve(array);
    }
  }

  @Override
  public String getName() {
    return NAME;
  }
}
