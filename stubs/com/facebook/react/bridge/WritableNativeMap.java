// Stand-in for React Native's WritableNativeMap: keeps its values in a LinkedHashMap instead of native memory.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> mValues = new LinkedHashMap<>();

  public WritableNativeMap() {}

  /**
   * Not in React Native's class: this hands out the live backing map.
   */
  public Map<String, Object> values() {
    return mValues;
  }

  @Override public boolean hasKey(String name) { return mValues.containsKey(name); }
  @Override public boolean isNull(String name) { return mValues.get(name) == null; }
  @Override public String getString(String name) { return (String) mValues.get(name); }
  /**
   * A missing key fails with a NullPointerException on unboxing, where React Native's map throws
   * NoSuchKeyException.
   */
  @Override public int getInt(String name) { return ((Number) mValues.get(name)).intValue(); }
  @Override public double getDouble(String name) { return ((Number) mValues.get(name)).doubleValue(); }
  @Override public boolean getBoolean(String name) { return (Boolean) mValues.get(name); }
  @Override public ReadableMap getMap(String name) { return (ReadableMap) mValues.get(name); }
  @Override public ReadableArray getArray(String name) { return (ReadableArray) mValues.get(name); }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> e : mValues.entrySet()) map.put(e.getKey(), WritableNativeArray.plain(e.getValue()));
    return map;
  }

  @Override public void putNull(String key) { mValues.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { mValues.put(key, value); }
  @Override public void putDouble(String key, double value) { mValues.put(key, value); }
  @Override public void putInt(String key, int value) { mValues.put(key, value); }
  @Override public void putString(String key, String value) { mValues.put(key, value); }
  @Override public void putArray(String key, ReadableArray value) { mValues.put(key, value); }
  @Override public void putMap(String key, ReadableMap value) { mValues.put(key, value); }

  @Override
  public String toString() {
    return mValues.toString();
  }
}
