// Stand-in for React Native's ReactInstanceManager: makes the ReactContext with every package's native modules; no JS engine runs.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final Application mApplication;
  private final List<ReactPackage> mPackages;
  private JSBundleLoader mBundleLoader;
  private boolean mHasStartedCreatingInitialContext;
  private ReactContext mCurrentReactContext;
  private Activity mCurrentActivity;

  ReactInstanceManager(Application application, List<ReactPackage> packages, JSBundleLoader bundleLoader) {
    mApplication = application;
    mPackages = new ArrayList<>(packages);
    mBundleLoader = bundleLoader;
  }

  public static ReactInstanceManagerBuilder builder() {
    return new ReactInstanceManagerBuilder();
  }

  public boolean hasStartedCreatingInitialContext() {
    return mHasStartedCreatingInitialContext;
  }

  public void createReactContextInBackground() {
    // No check that this is the first call, unlike React Native's manager, which asserts it; a
    // repeat call here just builds a fresh context.
    mHasStartedCreatingInitialContext = true;
    recreateReactContextInBackground();
  }

  /** Builds the context at once on the calling thread. */
  public void recreateReactContextInBackground() {
    mHasStartedCreatingInitialContext = true;
    ReactApplicationContext context = new ReactApplicationContext(mApplication);
    context.setCurrentActivity(mCurrentActivity);
    for (ReactPackage reactPackage : mPackages) {
      for (NativeModule module : reactPackage.createNativeModules(context)) context.addNativeModule(module);
    }
    mCurrentReactContext = context;
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  /** The JS bundle the instance loads: a file path or an assets:// URL. */
  public String getSourceUrl() {
    return mBundleLoader == null ? null : mBundleLoader.getSourceURL();
  }

  public void showDevOptionsDialog() {}

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
    if (mCurrentReactContext != null) mCurrentReactContext.setCurrentActivity(activity);
  }

  public void onHostDestroy(Activity activity) {
    if (activity != mCurrentActivity) return;
    mCurrentActivity = null;
    if (mCurrentReactContext != null) mCurrentReactContext.setCurrentActivity(null);
  }

  public void destroy() {
    // Only the reference is dropped; the modules get no teardown call, unlike React Native's
    // destroy.
    mCurrentReactContext = null;
    mHasStartedCreatingInitialContext = false;
  }
}
