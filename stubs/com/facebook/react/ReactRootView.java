// Stand-in for React Native's ReactRootView: the view JS renders into; starts the React instance and runs the app on the JS side with its props.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.AppRegistry;

public class ReactRootView extends FrameLayout {
  private String mJSModuleName;
  private ReactInstanceManager mReactInstanceManager;
  private Bundle mAppProperties;

  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
    mReactInstanceManager = reactInstanceManager;
    mJSModuleName = moduleName;
    mAppProperties = initialProperties;
    if (!reactInstanceManager.hasStartedCreatingInitialContext()) reactInstanceManager.createReactContextInBackground();
    ReactContext context = reactInstanceManager.getCurrentReactContext();
    WritableMap params = Arguments.createMap();
    // Only initialProps is sent; React Native's root view also passes a rootTag.
    params.putMap("initialProps", initialProperties == null ? Arguments.createMap() : Arguments.fromBundle(initialProperties));
    if (context != null) context.getJSModule(AppRegistry.class).runApplication(moduleName, params);
  }

  public Bundle getAppProperties() {
    return mAppProperties;
  }

  public void unmountReactApplication() {
    // Only drops the reference; nothing is detached from the manager.
    mReactInstanceManager = null;
  }

  public String getJSModuleName() {
    return mJSModuleName;
  }
}
