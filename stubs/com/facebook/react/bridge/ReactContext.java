// Stand-in for React Native's ReactContext: holds the native modules and hands JS-module calls to the JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
  private Activity mCurrentActivity;
  /** The JS side: gets each JS-module call, e.g. ("RCTDeviceEventEmitter.emit", [name, data]). */
  private static BiConsumer<String, Object[]> sJSSide;

  public ReactContext(Context base) {
    super(base);
  }

  public static void setJSSide(BiConsumer<String, Object[]> jsSide) {
    sJSSide = jsSide;
  }

  public void addNativeModule(NativeModule module) {
    mModules.put(module.getName(), module);
  }

  public Map<String, NativeModule> getNativeModules() {
    return mModules;
  }

  public <T extends NativeModule> T getNativeModule(Class<T> type) {
    for (NativeModule m : mModules.values()) if (type.isInstance(m)) return type.cast(m);
    return null;
  }

  public boolean hasActiveCatalystInstance() {
    // Always true in this stub; React Native's context answers true only while its bridge instance
    // is alive.
    return true;
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    mCurrentActivity = activity;
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    String name = type == DeviceEventManagerModule.RCTDeviceEventEmitter.class ? "RCTDeviceEventEmitter" : type.getSimpleName();
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      BiConsumer<String, Object[]> js = sJSSide;
      // Each call goes straight to the static hook on the calling thread, and is dropped when none
      // is set, rather than being queued on a bridge.
      if (js != null) js.accept(name + "." + method.getName(), args == null ? new Object[0] : Arrays.copyOf(args, args.length));
      return null;
    });
  }
}
