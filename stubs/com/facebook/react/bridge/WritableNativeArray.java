// Stand-in for React Native's WritableNativeArray (react-android isn't served here; its bridge is native code): an ArrayList; numbers are kept as double like RN.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
  final List<Object> values = new ArrayList<>();

  @Override public int size() { return values.size(); }

  @Override public ReadableType getType(int index) { return Arguments.typeOf(values.get(index)); }

  @Override public String getString(int index) { return get(index, String.class, true); }

  @Override public int getInt(int index) { return get(index, Double.class, false).intValue(); }

  @Override public double getDouble(int index) { return get(index, Double.class, false); }

  @Override public boolean getBoolean(int index) { return get(index, Boolean.class, false); }

  @Override public ReadableMap getMap(int index) { return get(index, ReadableMap.class, true); }

  @Override public ReadableArray getArray(int index) { return get(index, ReadableArray.class, true); }

  @Override public ArrayList<Object> toArrayList() {
    ArrayList<Object> out = new ArrayList<>();
    for (Object v : values) out.add(Arguments.toJava(v));
    return out;
  }

  @Override public void pushString(String value) { values.add(value); }

  @Override public void pushInt(int value) { values.add((double) value); }

  @Override public void pushDouble(double value) { values.add(value); }

  @Override public void pushBoolean(boolean value) { values.add(value); }

  @Override public void pushNull() { values.add(null); }

  /**
   * Any ReadableMap is stored as the same object with no type check, unlike React Native's
   * WritableNativeArray, which accepts only its own native map class.
   */
  @Override public void pushMap(ReadableMap value) { values.add(value); }

  @Override public void pushArray(ReadableArray value) { values.add(value); }

  @Override public String toString() { return Arguments.toJson(this); }

  private <T> T get(int index, Class<T> type, boolean nullable) {
    Object v = values.get(index);
    if (v == null && !nullable) throw new NullPointerException("Value at " + index + " is null");
    if (v != null && !type.isInstance(v)) {
      throw new ClassCastException("Value at " + index + " cannot be cast from " + Arguments.typeOf(v) + " to " + type.getSimpleName());
    }
    return type.cast(v);
  }
}
