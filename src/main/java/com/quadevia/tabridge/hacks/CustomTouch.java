/*
 * Installs a touch listener on a React-rendered view group that holds back touches with too few
 * pointers, run as a UIBlock with access to the native view hierarchy. execute makes the same map,
 * tag and ViewGroup checks as CustomNativeProps and rejects the promise at the first failure.
 * Otherwise it attaches the listener and resolves with an empty map.
 */
package com.quadevia.tabridge.hacks;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;

public class CustomTouch implements UIBlock {

    private ReadableMap map;
    private Promise promise;

    public CustomTouch(final ReadableMap map, final Promise promise) {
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

        final int tag = map.getInt("tag");

        try {
            View view = nativeViewHierarchyManager.resolveView(tag);
            if (view == null) {
                promise.reject(new Throwable("view not found"));
                return;
            }

            if (!(view instanceof ViewGroup)) {
                promise.reject(new Throwable("view is not a view group"));
                return;
            }

            // The listener replaces any earlier one on the view. Because it returns true, the
            // view's own onTouchEvent runs only when it is called from inside the listener.
            view.setOnTouchListener((v, event) -> {
                int minPointers = -1;
                // minPointers is read from the stored map on every touch event. Without that key,
                // the default of -1 lets every event through, since a touch always has at least
                // one pointer.
                if (map.hasKey("minPointers")) {
                    minPointers = map.getInt("minPointers");
                }

                // With minPointers 2, a one-finger touch gives 1 >= 2, which is false, so the
                // event is consumed without reaching the view. A two-finger touch goes on to
                // onTouchEvent.
                if (event.getPointerCount() >= minPointers) {
                    return view.onTouchEvent(event);
                } else {
                    return true;
                }
            });

            promise.resolve(Arguments.createMap());
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }
}
