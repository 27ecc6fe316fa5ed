// Stand-in for React Native's WritableNativeArray: keeps its values in an ArrayList instead of native memory.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
  private final List<Object> mValues = new ArrayList<>();

  public WritableNativeArray() {}

  /**
   * Not in React Native's class: this hands out the live backing list, which Arguments fills
   * directly.
   */
  public List<Object> values() {
    return mValues;
  }

  static Object plain(Object v) {
    if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
    if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
    if (v instanceof Number) return ((Number) v).doubleValue();
    return v;
  }

  @Override public int size() { return mValues.size(); }
  @Override public String getString(int index) { return (String) mValues.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) mValues.get(index); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object v : mValues) list.add(plain(v));
    return list;
  }

  @Override public void pushBoolean(boolean value) { mValues.add(value); }
  @Override public void pushDouble(double value) { mValues.add(value); }
  @Override public void pushInt(int value) { mValues.add(value); }
  @Override public void pushString(String value) { mValues.add(value); }
  @Override public void pushMap(ReadableMap map) { mValues.add(map); }

  @Override
  public String toString() {
    return mValues.toString();
  }
}
