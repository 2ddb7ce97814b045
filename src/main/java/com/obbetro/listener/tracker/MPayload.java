/*
 * Collects an event's fields as a string-keyed map, dropping null and empty values, and renders
 * the map as JSON. A nested map is either flattened in as string fields or embedded as one JSON
 * string, optionally base64.
 */
package com.obbetro.listener.tracker;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MPayload {

    private final HashMap<String, Object> payload = new HashMap<>();

    public MPayload() { }

    /**
     * Shallow copy: later adds to either payload leave the other unchanged.
     */
    public MPayload(MPayload other) {
        payload.putAll(other.payload);
    }

    // Empty values are left out
    public void add(String key, String value) {
        if (key == null || value == null || value.isEmpty()) {
            return;
        }
        payload.put(key, value);
    }

    public void addMap(Map<String, Object> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Non-null values go in through toString, so numbers become strings and empty strings
            // are still dropped by add.
            if (entry.getValue() != null) {
                add(entry.getKey(), entry.getValue().toString());
            }
        }
    }

    // The map as JSON: base64 (URL-safe, unpadded) under typeEncoded, else plain under typeNotEncoded
    public void addMap(Map<String, Object> map, boolean base64, String typeEncoded, String typeNotEncoded) {
        if (map == null) {
            return;
        }
        // With base64 off, a map {a:1} is stored as the string {"a":1} under typeNotEncoded.
        String json = new JSONObject(map).toString();
        if (base64) {
            add(typeEncoded, Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        } else {
            add(typeNotEncoded, json);
        }
    }

    /**
     * Returns null for an absent key.
     */
    public String get(String key) {
        return (String) payload.get(key);
    }

    public String get(String key, String defaultValue) {
        String value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change the payload.
     */
    public HashMap<String, Object> getMap() {
        return payload;
    }

    @Override
    public String toString() {
        return new JSONObject(payload).toString();
    }
}
