/*
 * Forwards a refreshed token, carried in the PushHandler.TOKEN extra, to JavaScript as a
 * push_token_refresh event.
 */
package com.quadevia.push.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.quadevia.push.PushHandler;
import com.quadevia.push.utils.Utils;

/**
 * Handles receiving token refresh.
 */
public class RefreshTokenReceiver extends BroadcastReceiver {

    public static final String TAG = "PUSH_TOKEN_RECEIVER";

    private final ReactContext reactContext;

    public RefreshTokenReceiver(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // Without an active React instance the token is dropped rather than queued.
            if (reactContext.hasActiveCatalystInstance()) {
                Log.d(TAG, "Received new messaging token.");
                // Each broadcast starts its own thread, so emitting happens off the receiver's
                // thread. The token string may be null if the extra is absent.
                Thread thread = new Thread(() -> {
                    Log.d(TAG, "Sending new messaging token event.");
                    try {
                        Utils.sendEvent(reactContext, "push_token_refresh", intent.getStringExtra(PushHandler.TOKEN));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
