// Stand-in for React Native's WritableNativeMap (react-android isn't served here; its bridge is native code): a LinkedHashMap; numbers are kept as double like RN.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  final Map<String, Object> values = new LinkedHashMap<>();

  @Override public boolean hasKey(String name) { return values.containsKey(name); }

  /**
   * A missing key gives true in this stub, unlike React Native's ReadableNativeMap, which throws
   * NoSuchKeyException.
   */
  @Override public boolean isNull(String name) { return values.get(name) == null; }

  @Override public ReadableType getType(String name) { return Arguments.typeOf(value(name, true)); }

  @Override public String getString(String name) { return get(name, String.class, true); }

  @Override public int getInt(String name) { return get(name, Double.class, false).intValue(); }

  @Override public double getDouble(String name) { return get(name, Double.class, false); }

  @Override public boolean getBoolean(String name) { return get(name, Boolean.class, false); }

  @Override public ReadableMap getMap(String name) { return get(name, ReadableMap.class, true); }

  @Override public ReadableArray getArray(String name) { return get(name, ReadableArray.class, true); }

  @Override public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override public boolean hasNextKey() { return keys.hasNext(); }

      @Override public String nextKey() { return keys.next(); }
    };
  }

  @Override public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> out = new HashMap<>();
    for (Map.Entry<String, Object> e : values.entrySet()) out.put(e.getKey(), Arguments.toJava(e.getValue()));
    return out;
  }

  @Override public void putString(String key, String value) { values.put(key, value); }

  @Override public void putInt(String key, int value) { values.put(key, (double) value); }

  @Override public void putDouble(String key, double value) { values.put(key, value); }

  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }

  /**
   * Any ReadableMap is kept as is here, while React Native's WritableNativeMap accepts only its
   * native map class.
   */
  @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }

  @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

  @Override public String toString() { return Arguments.toJson(this); }

  private Object value(String name, boolean nullable) {
    Object v = values.get(name);
    // This stub throws a plain RuntimeException where React Native throws NoSuchKeyException.
    if (!values.containsKey(name) || (v == null && !nullable)) throw new RuntimeException("No such key: " + name);
    return v;
  }

  private <T> T get(String name, Class<T> type, boolean nullable) {
    Object v = value(name, nullable);
    if (v != null && !type.isInstance(v)) {
      throw new ClassCastException("Value for " + name + " cannot be cast from " + Arguments.typeOf(v) + " to " + type.getSimpleName());
    }
    return type.cast(v);
  }
}
