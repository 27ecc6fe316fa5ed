/*
 * Bridges JavaScript playback signalling (SDP, ICE, close, play end, media info) to the shared
 * PlayRecorderManager. Each call is stateless on this side, so any session state lives in the
 * manager. Only onReceivedMediaInfo reads its argument before forwarding, and it passes on just
 * the duration.
 */
package com.norterix.watt.ipcdev.recorder;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Exposed to JavaScript as "PlayRecordVideo". Each method forwards to
 * PlayRecorderManager.getInstance(null) and settles its promise: true, or the exception text.
 */
@ReactModule(name = PlayRecordVideoModule.NAME)
public class PlayRecordVideoModule extends ReactContextBaseJavaModule {
    public static final String NAME = "PlayRecordVideo";

    public PlayRecordVideoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        // No constants are exposed to JavaScript, so an empty map is returned.
        final Map<String, Object> constants = new HashMap<>();

        return constants;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void sendSDP(boolean isInitiativeSDP, String sdpJson, Promise promise){
        try {
            // Any exception thrown here, including one from getInstance, skips resolve and lands
            // in the catch. The promise then rejects with code "exp".
            PlayRecorderManager.getInstance(null).onSendSDP(isInitiativeSDP, sdpJson);
            promise.resolve(true);
        }catch (Exception e){
            e.printStackTrace();
            promise.reject("exp", e.toString());
        }
    }

    @ReactMethod
    public void sendICE(String iceJson, Promise promise){
        try {
            PlayRecorderManager.getInstance(null).onSendICE(iceJson);
            promise.resolve(true);
        }catch (Exception e){
            e.printStackTrace();
            promise.reject("exp", e.toString());
        }
    }

    @ReactMethod
    public void sendClose(String session_id, String subject_id, Promise promise){
        try {
            PlayRecorderManager.getInstance(null).onSendClose(session_id, subject_id);
            promise.resolve(true);
        }catch (Exception e){
            e.printStackTrace();
            promise.reject("exp", e.toString());
        }
    }

    @ReactMethod
    public void onPlayEnd(String sessionId, Promise promise){
        try {
            PlayRecorderManager.getInstance(null).onPlayEnd(sessionId);
            promise.resolve(true);
        }catch (Exception e){
            e.printStackTrace();
            promise.reject("exp", e.toString());
        }
    }

    @ReactMethod
    public void onReceivedMediaInfo(ReadableMap mediaInfoJson, Promise promise){
        try {
            // Logs the whole incoming map to standard output before it is checked.
            System.out.println("onReceivedMediaInfo::"+mediaInfoJson);
            // A null map or one without "duration" still resolves true, and nothing is forwarded.
            if(mediaInfoJson != null &&mediaInfoJson.hasKey("duration")){
                // A null manager is skipped quietly, and the promise still resolves true.
                if(PlayRecorderManager.getInstance(null) != null) {
                    // duration arrives as a string. A non-numeric value throws
                    // NumberFormatException, which rejects the promise.
                    PlayRecorderManager.getInstance(null).onRecorderDuration(Integer.parseInt(mediaInfoJson.getString("duration")));
                }
            }
            promise.resolve(true);
        }catch (Exception e){
            e.printStackTrace();
            promise.reject("exp", e.toString());
        }
    }
}
