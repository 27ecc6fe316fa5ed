// Stand-in for React Native's WritableArray: an array built in Java for JS.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushBoolean(boolean value);

  void pushDouble(double value);

  void pushInt(int value);

  void pushString(String value);

  void pushMap(ReadableMap map);
}
