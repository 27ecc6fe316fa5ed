package com.garvira;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.norterix.watt.ReactInstanceManagerHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's native modules, looked up by name: a module whose class is not in the build is skipped.
 * The Watt SDK's own (package-private) modules come from its ReactInstanceManagerHolder.
 */
public class NewtonPackage implements ReactPackage {
  private static final String[] MODULES = {
      "com.garvira.zyit.ZYAccountModule", // first: MainActivity uses its static instance
      "com.garvira.zyit.ZYBleModule",
      "com.garvira.zyit.UpdateApkWithFOTAModule",
      "com.garvira.zyit.WattModule",
      "com.norterix.watt.ipcdev.recorder.PlayRecordVideoModule",
      "com.norterix.other.FotaModule",
      "com.norterix.other.RTSPModule",
  };

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    ZYIT.setReactContext(reactContext);
    List<NativeModule> modules = new ArrayList<>();
    for (String name : MODULES) {
      try {
        modules.add((NativeModule) Class.forName(name).getConstructor(ReactApplicationContext.class).newInstance(reactContext));
      } catch (ClassNotFoundException e) {
        System.err.println("NewtonPackage: not in the build: " + name);
      } catch (ReflectiveOperationException e) {
        e.printStackTrace();
      }
    }
    modules.addAll(ReactInstanceManagerHolder.createNativeModules(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
