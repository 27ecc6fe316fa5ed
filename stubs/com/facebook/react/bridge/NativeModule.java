// Stand-in for React Native's NativeModule: a Java module registered under a JS name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
