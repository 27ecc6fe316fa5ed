// Stand-in for React Native's ViewManager (the app has none; the type is in ReactPackage's signature).
package com.facebook.react.uimanager;

public abstract class ViewManager {
  public abstract String getName();
}
