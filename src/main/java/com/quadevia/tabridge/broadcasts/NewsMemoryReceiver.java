/*
 * Relays three broadcast actions to the React Native JavaScript side as device events. onReceive
 * matches the intent action against the three action constants and hands the intent's bundle extra
 * to the matching send method. That method turns the bundle into a WritableMap and passes it to
 * sendEvent, which emits it through RCTDeviceEventEmitter as onNewIntent, onKeyUp or onKeyDown.
 * The ReactInstanceManager given at construction is the only state, and it is read at send time.
 */
package com.quadevia.tabridge.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class NewsMemoryReceiver extends BroadcastReceiver {

    private ReactInstanceManager instanceManager;
    /**
     * Key of the bundle extra read from every received intent; the bundle's entries become the
     * event's payload.
     */
    public static final String BUNDLE_EXTRA = "data";

    public static final String BROADCAST_ON_NEW_INTENT = "com.tecnaviaapplication.newsmemory.onnewintent";
    public static final String BROADCAST_ON_KEY_PRESS_UP = "com.tecnaviaapplication.onkeyboardpress.up";
    public static final String BROADCAST_ON_KEY_PRESS_DOWN = "com.tecnaviaapplication.onkeyboardpress.down";

    public NewsMemoryReceiver(ReactInstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are dropped, and actions other than the three constants fall
        // through the switch and are ignored as well.
        if (action == null) return;
        switch (action) {
            case BROADCAST_ON_NEW_INTENT:
                sendOnNewIntent(intent.getBundleExtra(BUNDLE_EXTRA));
                break;
            case BROADCAST_ON_KEY_PRESS_UP:
                sendOnKeyPressUp(intent.getBundleExtra(BUNDLE_EXTRA));
                break;
            case BROADCAST_ON_KEY_PRESS_DOWN:
                sendOnKeyPressDown(intent.getBundleExtra(BUNDLE_EXTRA));
                break;
        }
    }

    public void sendOnKeyPressDown(Bundle data) {
        WritableMap writableMap;
        try {
            // A bundle whose conversion throws NullPointerException is replaced by an empty map,
            // so the event still fires, only without a payload.
            writableMap = Arguments.fromBundle(data);
        } catch (NullPointerException e) {
            writableMap = Arguments.createMap();
        }
        sendEvent(this.instanceManager, "onKeyDown", writableMap);
    }

    public void sendOnKeyPressUp(Bundle data) {
        WritableMap writableMap;
        try {
            writableMap = Arguments.fromBundle(data);
        } catch (NullPointerException e) {
            writableMap = Arguments.createMap();
        }
        sendEvent(this.instanceManager, "onKeyUp", writableMap);
    }

    public void sendOnNewIntent(Bundle data) {
        WritableMap writableMap;
        try {
            writableMap = Arguments.fromBundle(data);
        } catch (NullPointerException e) {
            writableMap = Arguments.createMap();
        }
        sendEvent(this.instanceManager, "onNewIntent", writableMap);
    }

    private void sendEvent(ReactInstanceManager instanceManager, String eventName, WritableMap params) {
        try {
            if (instanceManager != null) {
                // With no current React context, JavaScript is not running yet, and the event is
                // discarded rather than held for later.
                if (instanceManager.getCurrentReactContext() == null) return;
                if (params == null) params = Arguments.createMap();
                instanceManager.getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
