package com.norterix.watt;

import android.content.Context;
import android.media.AudioManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.norterix.watt.ipcdev.dao.OnWattAudioEnableListener;

/**
 * Audio of the conference: the call audio mode on or off, its mode and the output device
 * (speaker or earpiece), over the platform AudioManager.
 */
@ReactModule(name = AudioModeModule.NAME)
public class AudioModeModule extends ReactContextBaseJavaModule {
    public static final String NAME = "AudioMode";
    private static final String SPEAKER = "SPEAKER";
    private static final String EARPIECE = "EARPIECE";
    private static final String HEADPHONES = "HEADPHONES";

    private final AudioManager audioManager;
    private boolean audioEnable;
    private String selectedDevice;
    private OnWattAudioEnableListener onWattAudioEnableListener;

    public AudioModeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Calls are not handed to the telecom framework.
     */
    public static boolean useConnectionService() {
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public boolean isAudioEnable() {
        return audioEnable;
    }

    public void switchAudioEnable(boolean enable) {
        audioEnable = enable;
        audioManager.setMode(enable ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        if (onWattAudioEnableListener != null) {
            onWattAudioEnableListener.isAudioEnable(enable);
        }
    }

    public void setOnWattAudioEnableListener(OnWattAudioEnableListener listener) {
        onWattAudioEnableListener = listener;
    }

    @ReactMethod
    public void setAudioDevice(String device) {
        selectedDevice = device;
        audioManager.setSpeakerphoneOn(SPEAKER.equals(device));
    }

    @ReactMethod
    public void setMode(int mode, Promise promise) {
        audioManager.setMode(mode);
        if (promise != null) {
            promise.resolve(null);
        }
    }

    public String getSelectedDevice() {
        return selectedDevice;
    }

    public String getCurrentAudioDevice() {
        if (audioManager.isSpeakerphoneOn()) {
            return SPEAKER;
        }
        return audioManager.isWiredHeadsetOn() ? HEADPHONES : EARPIECE;
    }
}
