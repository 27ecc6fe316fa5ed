// Stand-in for React Native's Arguments: converts between Bundles/Lists/arrays and the bridge's maps and arrays.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  /** Bundles become maps, Lists and Java arrays become arrays. */
  private static Object toBridge(Object v) {
    if (v instanceof Bundle) return fromBundle((Bundle) v);
    if (v instanceof List) return fromList((List) v);
    if (v != null && v.getClass().isArray()) return fromArray(v);
    if (v instanceof Number && !(v instanceof Integer)) return ((Number) v).doubleValue();
    // Other values pass through unchanged, unlike React Native's Arguments, which rejects types it
    // cannot convert with an IllegalArgumentException.
    return v;
  }

  public static WritableArray fromList(List list) {
    WritableNativeArray array = new WritableNativeArray();
    for (Object v : list) array.values().add(toBridge(v));
    return array;
  }

  public static WritableArray fromArray(Object array) {
    WritableNativeArray out = new WritableNativeArray();
    for (int i = 0, n = Array.getLength(array); i < n; i++) out.values().add(toBridge(Array.get(array, i)));
    return out;
  }

  public static WritableMap fromBundle(Bundle bundle) {
    WritableNativeMap map = new WritableNativeMap();
    for (String key : bundle.keySet()) map.values().put(key, toBridge(bundle.get(key)));
    return map;
  }

  /** Maps become Bundles and numbers Doubles, as React Native hands them over. */
  public static ArrayList<Object> toList(ReadableArray array) {
    if (array == null) return null;
    ArrayList<Object> list = new ArrayList<>();
    // Because of this cast, only this stub's WritableNativeArray converts; any other ReadableArray
    // throws ClassCastException.
    for (Object v : ((WritableNativeArray) array).values()) list.add(toJava(v));
    return list;
  }

  public static Bundle toBundle(ReadableMap map) {
    if (map == null) return null;
    Bundle bundle = new Bundle();
    for (Map.Entry<String, Object> e : ((WritableNativeMap) map).values().entrySet()) {
      Object v = toJava(e.getValue());
      if (v == null) bundle.putString(e.getKey(), null);
      else if (v instanceof Boolean) bundle.putBoolean(e.getKey(), (Boolean) v);
      else if (v instanceof Double) bundle.putDouble(e.getKey(), (Double) v);
      else if (v instanceof String) bundle.putString(e.getKey(), (String) v);
      else if (v instanceof Bundle) bundle.putBundle(e.getKey(), (Bundle) v);
      else bundle.putSerializable(e.getKey(), (ArrayList<Object>) v);
    }
    return bundle;
  }

  private static Object toJava(Object v) {
    if (v instanceof ReadableMap) return toBundle((ReadableMap) v);
    if (v instanceof ReadableArray) return toList((ReadableArray) v);
    if (v instanceof Number) return ((Number) v).doubleValue();
    return v;
  }
}
