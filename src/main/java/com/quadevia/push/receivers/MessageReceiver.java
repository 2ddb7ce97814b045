/*
 * Forwards a broadcast carrying a Push parcel to JS as the push_message_received event, converting
 * it with toMap. Nothing is sent while the React context has no active instance or when the extra
 * is missing.
 */
package com.quadevia.push.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.quadevia.push.Push;
import com.quadevia.push.PushHandler;
import com.quadevia.push.utils.Utils;

/**
 * Handles receiving a push message while the app is in the foreground: hands it to JS.
 */
public class MessageReceiver extends BroadcastReceiver {

    public static final String TAG = "PUSH_MESSAGE_RECEIVER";

    private final ReactContext reactContext;

    public MessageReceiver(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Without an active catalyst instance there is no JS to receive the event, so the
            // message is dropped, not queued.
            if (reactContext.hasActiveCatalystInstance()) {
                Log.d(TAG, "Received new message.");
                Push push = intent.getParcelableExtra(PushHandler.MESSAGE);
                WritableMap message = push != null ? push.toMap() : null;
                if (message != null) {
                    Utils.sendEvent(reactContext, "push_message_received", message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
