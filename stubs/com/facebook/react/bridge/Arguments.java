// Stand-in for React Native's Arguments (react-android isn't served here; its bridge is native code): maps/arrays, Bundle conversion both ways, and JSON for the JS side.
package com.facebook.react.bridge;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class Arguments {

  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  /** Bundle to map; nested Bundles, arrays and lists follow. A null bundle throws NullPointerException, as in RN. */
  public static WritableMap fromBundle(Bundle bundle) {
    WritableNativeMap map = new WritableNativeMap();
    for (String key : bundle.keySet()) map.values.put(key, fromJava(bundle.get(key)));
    return map;
  }

  public static WritableNativeMap makeNativeMap(Bundle bundle) {
    return bundle == null ? new WritableNativeMap() : (WritableNativeMap) fromBundle(bundle);
  }

  public static WritableNativeMap makeNativeMap(Map<String, Object> javaMap) {
    WritableNativeMap map = new WritableNativeMap();
    if (javaMap != null) {
      for (Map.Entry<String, Object> e : javaMap.entrySet()) map.values.put(e.getKey(), fromJava(e.getValue()));
    }
    return map;
  }

  /** Map to Bundle as RN does: numbers become doubles, maps Bundles, arrays ArrayLists (whole numbers in them ints). */
  public static Bundle toBundle(ReadableMap map) {
    if (map == null) return null;
    Bundle bundle = new Bundle();
    ReadableMapKeySetIterator it = map.keySetIterator();
    while (it.hasNextKey()) {
      String key = it.nextKey();
      switch (map.getType(key)) {
        case Null: bundle.putString(key, null); break;
        case Boolean: bundle.putBoolean(key, map.getBoolean(key)); break;
        case Number: bundle.putDouble(key, map.getDouble(key)); break;
        case String: bundle.putString(key, map.getString(key)); break;
        case Map: bundle.putBundle(key, toBundle(map.getMap(key))); break;
        case Array: bundle.putSerializable(key, toList(map.getArray(key))); break;
      }
    }
    return bundle;
  }

  private static ArrayList<Object> toList(ReadableArray array) {
    ArrayList<Object> list = new ArrayList<>();
    for (int i = 0; i < array.size(); i++) {
      switch (array.getType(i)) {
        case Null: list.add(null); break;
        case Boolean: list.add(array.getBoolean(i)); break;
        case Number:
          double d = array.getDouble(i);
          list.add(d == Math.rint(d) ? (Object) (int) d : (Object) d);
          break;
        case String: list.add(array.getString(i)); break;
        case Map: list.add(toBundle(array.getMap(i))); break;
        case Array: list.add(toList(array.getArray(i))); break;
      }
    }
    return list;
  }

  /** Compact JSON of a bridge value (maps, arrays, strings, numbers, booleans, null). */
  public static String toJson(Object value) {
    StringBuilder sb = new StringBuilder();
    writeJson(sb, value);
    return sb.toString();
  }

  /** Parses JSON text into WritableNativeMap / WritableNativeArray / String / Double / Boolean / null. */
  public static Object fromJson(String json) {
    // Not in React Native's Arguments. Every number comes back as a Double, and malformed text
    // throws IllegalArgumentException.
    try {
      return fromJsonValue(new JSONTokener(json).nextValue());
    } catch (JSONException e) {
      throw new IllegalArgumentException("Bad JSON: " + json, e);
    }
  }

  private static Object fromJsonValue(Object v) throws JSONException {
    if (v instanceof JSONObject) {
      JSONObject o = (JSONObject) v;
      WritableNativeMap map = new WritableNativeMap();
      for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.values.put(key, fromJsonValue(o.get(key)));
      }
      return map;
    }
    if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v;
      WritableNativeArray array = new WritableNativeArray();
      for (int i = 0; i < a.length(); i++) array.values.add(fromJsonValue(a.get(i)));
      return array;
    }
    if (v == null || v == JSONObject.NULL) return null;
    if (v instanceof Number) return ((Number) v).doubleValue();
    return v;
  }

  static ReadableType typeOf(Object v) {
    if (v == null) return ReadableType.Null;
    if (v instanceof Boolean) return ReadableType.Boolean;
    if (v instanceof Number) return ReadableType.Number;
    if (v instanceof String) return ReadableType.String;
    if (v instanceof ReadableMap) return ReadableType.Map;
    if (v instanceof ReadableArray) return ReadableType.Array;
    throw new IllegalArgumentException("Unexpected value " + v.getClass());
  }

  static Object toJava(Object v) {
    if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
    if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
    return v;
  }

  @SuppressWarnings("unchecked")
  private static Object fromJava(Object v) {
    if (v == null || v instanceof String || v instanceof Boolean || v instanceof ReadableMap || v instanceof ReadableArray) return v;
    if (v instanceof Number) return ((Number) v).doubleValue();
    if (v instanceof Character) return v.toString();
    if (v instanceof Bundle) return fromBundle((Bundle) v);
    if (v instanceof Map) return makeNativeMap((Map<String, Object>) v);
    if (v instanceof Iterable || v.getClass().isArray()) {
      WritableNativeArray array = new WritableNativeArray();
      if (v instanceof Iterable) {
        for (Object o : (Iterable<?>) v) array.values.add(fromJava(o));
      } else {
        for (int i = 0; i < Array.getLength(v); i++) array.values.add(fromJava(Array.get(v, i)));
      }
      return array;
    }
    throw new IllegalArgumentException("Could not convert " + v.getClass());
  }

  private static void writeJson(StringBuilder sb, Object v) {
    if (v == null) {
      sb.append("null");
    } else if (v instanceof Boolean) {
      sb.append(v);
    } else if (v instanceof Number) {
      // Also only in this stub: whole numbers under 1e15 print without a fraction (3.0 gives 3),
      // and NaN and infinities print null.
      double d = ((Number) v).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
      else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d);
      else sb.append(v instanceof Float ? Float.toString((Float) v) : Double.toString(d));
    } else if (v instanceof WritableNativeMap) {
      writeJson(sb, ((WritableNativeMap) v).values);
    } else if (v instanceof WritableNativeArray) {
      writeJson(sb, ((WritableNativeArray) v).values);
    } else if (v instanceof ReadableMap) {
      writeJson(sb, ((ReadableMap) v).toHashMap());
    } else if (v instanceof ReadableArray) {
      writeJson(sb, ((ReadableArray) v).toArrayList());
    } else if (v instanceof Map) {
      sb.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        if (!first) sb.append(',');
        first = false;
        writeString(sb, String.valueOf(e.getKey()));
        sb.append(':');
        writeJson(sb, e.getValue());
      }
      sb.append('}');
    } else if (v instanceof Iterable) {
      sb.append('[');
      boolean first = true;
      for (Object o : (Iterable<?>) v) {
        if (!first) sb.append(',');
        first = false;
        writeJson(sb, o);
      }
      sb.append(']');
    } else {
      writeString(sb, v.toString());
    }
  }

  private static void writeString(StringBuilder sb, String s) {
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
          else sb.append(c);
      }
    }
    sb.append('"');
  }
}
