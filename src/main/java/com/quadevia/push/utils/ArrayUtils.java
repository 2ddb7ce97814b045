/*
 * Converts an org.json array into a React Native WritableArray, recursing into nested arrays and
 * handing nested objects to MapUtil.
 */
package com.quadevia.push.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayUtils {

    public static WritableArray convertJsonToWritableArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object o = jsonArray.get(i);
            if (o instanceof JSONObject) {
                array.pushMap(MapUtil.convertJsonToWritableMap((JSONObject) o));
            } else if (o instanceof JSONArray) {
                array.pushArray(convertJsonToWritableArray((JSONArray) o));
            } else if (o instanceof Long) {
                array.pushDouble((Long) o);
            } else if (o instanceof Boolean) {
                array.pushBoolean((Boolean) o);
            } else if (o instanceof Integer) {
                array.pushInt((Integer) o);
            } else if (o instanceof Double) {
                array.pushDouble((Double) o);
            } else if (o instanceof String) {
                array.pushString((String) o);
            } else if (o == JSONObject.NULL) {
                array.pushNull();
            }
        }
        return array;
    }

}
