package com.norterix.watt;

import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ties the Watt SDK to the app's React Native instance: creates the SDK's native modules for the
 * app's package, finds them again and emits events to the JS side.
 */
public class ReactInstanceManagerHolder {

    private static ReactApplicationContext reactContext;

    /**
     * The SDK's native modules (AudioMode, ExternalAPI, LocaleDetector, LogBridge); the app's
     * ReactPackage adds them to its own.
     */
    public static List<NativeModule> createNativeModules(ReactApplicationContext context) {
        reactContext = context;
        return new ArrayList<>(Arrays.asList(
                new AudioModeModule(context),
                new ExternalAPIModule(context),
                new LocaleDetector(context),
                new LogBridgeModule(context)));
    }

    public static ReactInstanceManager getReactInstanceManager() {
        Context app = reactContext == null ? null : reactContext.getApplicationContext();
        return app instanceof ReactApplication
                ? ((ReactApplication) app).getReactNativeHost().getReactInstanceManager() : null;
    }

    public static <T extends NativeModule> T getNativeModule(Class<T> nativeModuleClass) {
        return reactContext != null ? reactContext.getNativeModule(nativeModuleClass) : null;
    }

    /**
     * Sends the event to the JS side; without a React context it is dropped.
     */
    public static void emitEvent(String eventName, ReadableMap data) {
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
        }
    }
}
