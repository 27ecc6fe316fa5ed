package com.garvira;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.garvira.zyit.UpdateApkWithFOTAModule;
import com.garvira.zyit.WattModule;
import com.garvira.zyit.ZYAccountModule;
import com.garvira.zyit.ZYBleModule;
import com.norterix.other.FotaModule;
import com.norterix.other.RTSPModule;
import com.norterix.watt.ReactInstanceManagerHolder;
import com.norterix.watt.ipcdev.recorder.PlayRecordVideoModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app's native modules; the Watt SDK's own (package-private) modules come from its ReactInstanceManagerHolder. */
public class NewtonPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    ZYIT.setReactContext(reactContext);
    List<NativeModule> modules = new ArrayList<>(Arrays.asList(
        new ZYAccountModule(reactContext), // first: MainActivity uses its static instance
        new ZYBleModule(reactContext),
        new UpdateApkWithFOTAModule(reactContext),
        new WattModule(reactContext),
        new PlayRecordVideoModule(reactContext),
        new FotaModule(reactContext),
        new RTSPModule(reactContext)));
    modules.addAll(ReactInstanceManagerHolder.createNativeModules(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
