// Stand-in for React Native's ReactInstanceManagerBuilder.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.interfaces.RedBoxHandler;
import com.facebook.react.uimanager.UIImplementationProvider;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
  private final List<ReactPackage> mPackages = new ArrayList<>();
  private Application mApplication;
  private String mJSBundleAssetUrl;
  private JSBundleLoader mJSBundleLoader;

  ReactInstanceManagerBuilder() {}

  public ReactInstanceManagerBuilder setApplication(Application application) {
    mApplication = application;
    return this;
  }

  /**
   * This setter and the next six ignore their argument and store nothing, whereas React Native's
   * builder keeps each one for build().
   */
  public ReactInstanceManagerBuilder setJSMainModulePath(String jsMainModulePath) {
    return this;
  }

  public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
    return this;
  }

  public ReactInstanceManagerBuilder setRedBoxHandler(RedBoxHandler redBoxHandler) {
    return this;
  }

  public ReactInstanceManagerBuilder setJavaScriptExecutorFactory(JavaScriptExecutorFactory factory) {
    return this;
  }

  public ReactInstanceManagerBuilder setUIImplementationProvider(UIImplementationProvider provider) {
    return this;
  }

  public ReactInstanceManagerBuilder setJSIModulesPackage(JSIModulePackage jsiModulePackage) {
    return this;
  }

  public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState initialLifecycleState) {
    return this;
  }

  public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
    mPackages.add(reactPackage);
    return this;
  }

  public ReactInstanceManagerBuilder setJSBundleFile(String jsBundleFile) {
    if (jsBundleFile.startsWith("assets://")) return setBundleAssetName(jsBundleFile.substring(9));
    mJSBundleAssetUrl = null;
    mJSBundleLoader = JSBundleLoader.createFileLoader(jsBundleFile);
    return this;
  }

  public ReactInstanceManagerBuilder setBundleAssetName(String bundleAssetName) {
    mJSBundleAssetUrl = bundleAssetName == null ? null : "assets://" + bundleAssetName;
    mJSBundleLoader = null;
    return this;
  }

  /**
   * No check that an application was set, unlike React Native's builder, which fails without one.
   */
  public ReactInstanceManager build() {
    JSBundleLoader loader = mJSBundleLoader != null ? mJSBundleLoader : JSBundleLoader.createAssetLoader(mJSBundleAssetUrl);
    return new ReactInstanceManager(mApplication, mPackages, loader);
  }
}
