/*
 * Converts JSON text into plain Java maps and lists, recursing through nested objects and arrays.
 * Also makes random ids and second-resolution timestamps as strings.
 */
package com.obbetro.listener.tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MUtil {

    // A JSON object as a map: nested objects are MapDefs, arrays are lists
    public static class MapDef extends HashMap<String, Object> {
    }

    /**
     * Throws JSONException when the text is not a JSON object, for instance when the top level is
     * an array.
     */
    public static MapDef toMap(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    private static MapDef toMap(JSONObject object) throws JSONException {
        MapDef map = new MapDef();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    /**
     * JSONObject.NULL becomes Java null, so a key holding JSON null stays in the map with a null
     * value. Numbers, strings and booleans pass through as the parser produced them.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * A random version-4 UUID: 36 characters including hyphens.
     */
    public static String getEventId() {
        return UUID.randomUUID().toString();
    }

    // Seconds since the epoch
    public static String getUnixTimestamp() {
        // Integer division truncates, so 1700000000999 ms gives 1700000000.
        return Long.toString(System.currentTimeMillis() / 1000);
    }
}
