package com.garvira;

import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends native events to the JS side through RCTDeviceEventEmitter. NewtonPackage hands over the
 * ReactContext when React Native creates the app's modules; until then events are dropped.
 */
public class ZYIT {
  private static ReactContext reactContext;

  static void setReactContext(ReactContext context) {
    reactContext = context;
  }

  public static void emitEvent(String eventName, Object params) {
    ReactContext context = reactContext;
    if (context == null || !context.hasActiveCatalystInstance()) {
      Log.w("NewtonRN", "JS not ready, dropped event " + eventName);
      return;
    }
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }
}
