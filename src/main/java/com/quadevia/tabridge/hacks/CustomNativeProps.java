/*
 * Sets how a React-rendered view group passes focus to its children, run as a UIBlock when the
 * UIManager hands it the native view hierarchy. The constructor only stores the argument map and
 * the promise. execute checks that the map has a numeric "tag", resolves that tag to a view,
 * confirms it is a ViewGroup and then scans the map's keys. Each failed check rejects the promise
 * with a message and returns; otherwise the promise resolves with an empty map.
 */
package com.quadevia.tabridge.hacks;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;

public class CustomNativeProps implements UIBlock {

    private final ReadableMap map;
    private final Promise promise;

    public CustomNativeProps(final ReadableMap map, final Promise promise) {
        this.map = map;
        this.promise = promise;
    }

    @Override
    public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
        if (map == null) {
            promise.reject(new Throwable("missing map"));
            return;
        }

        if (!map.hasKey("tag")) {
            promise.reject(new Throwable("missing tag id"));
            return;
        }

        if (map.getType("tag") != ReadableType.Number) {
            promise.reject(new Throwable("tag id must be integer"));
            return;
        }

        // The tag is read as an int because resolveView looks views up by integer tag.
        int tag = map.getInt("tag");

        try {
            View view = nativeViewHierarchyManager.resolveView(tag);
            if (view == null) {
                promise.reject(new Throwable("view not found"));
                return;
            }

            // Only a ViewGroup has descendant focusability, so plain views are rejected before the
            // casts below.
            if (!(view instanceof ViewGroup)) {
                promise.reject(new Throwable("view is not a view group"));
                return;
            }

            ReadableMapKeySetIterator iterator = map.keySetIterator();
            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                // Only the descendantFocusability key with a non-null string value has any effect;
                // every other key, tag included, is skipped.
                if ("descendantFocusability".equals(key) && map.getType(key) == ReadableType.String && map.getString(key) != null) {
                    String descendantFocusability = map.getString(key);
                    // The three accepted strings map to the matching ViewGroup.FOCUS_* constants.
                    // Any other string leaves the view unchanged, and the promise still resolves.
                    if ("afterDescendants".equals(descendantFocusability)) {
                        ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    } else if ("beforeDescendants".equals(descendantFocusability)) {
                        ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    } else if ("blockDescendants".equals(descendantFocusability)) {
                        ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    }
                }
            }

            promise.resolve(Arguments.createMap());
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }
}
