/*
 * Bridges stored push notifications to JavaScript in a React Native app. The constructor
 * subscribes local broadcast receivers for incoming messages and token refreshes and registers for
 * activity intents. When a notification intent arrives, or JavaScript asks for the launch intent,
 * a subclass hook reads the message id from the extras. The matching PushStore record is then read
 * and removed, and its map is emitted as an event or resolved through a promise. Subclasses expose
 * the abstract React methods and can build them on the manage* helpers.
 */
package com.quadevia.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.quadevia.push.receivers.MessageReceiver;
import com.quadevia.push.receivers.RefreshTokenReceiver;
import com.quadevia.push.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PushModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private static final String TAG = "BasePushModule";

    public PushModule(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
        // With a null context nothing is registered, so neither broadcasts nor new intents reach
        // this module.
        if (reactContext != null) {
            reactContext.addActivityEventListener(this);
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(reactContext);
            MessageReceiver messageReceiver = new MessageReceiver(this.getReactApplicationContext());
            broadcastManager.registerReceiver(messageReceiver, new IntentFilter(PushHandler.MESSAGE_EVENT));
            RefreshTokenReceiver refreshTokenReceiver = new RefreshTokenReceiver(this.getReactApplicationContext());
            broadcastManager.registerReceiver(refreshTokenReceiver, new IntentFilter(PushHandler.NEW_TOKEN_EVENT));
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onNewIntent(Intent intent) {
        try {
            // Runs when the live activity gets a new intent, such as a notification tap.
            // push_notification_opened is emitted only when a stored record matches, and reading
            // that record removes it.
            if (intent != null && intent.getExtras() != null) {
                Push push = getPushFromIntent(intent);
                WritableMap pushMap = push != null ? push.toMap() : null;
                if (pushMap != null) {
                    Utils.sendEvent(this.getReactApplicationContext(), "push_notification_opened", pushMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        return new HashMap<>();
    }

    public void managePermission(Promise promise) {
        try {
            // Resolves 1 when notifications are enabled for the app and 0 otherwise, not a
            // boolean.
            promise.resolve(NotificationManagerCompat.from(this.getReactApplicationContext()).areNotificationsEnabled() ? 1 : 0);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    public void manageOldNotifications(Promise promise) {
        try {
            List<Push> all = PushStore.getAll(this.getReactApplicationContext());
            for (Push p : all) {
                long sentTime = p.getSentTime();
                // The payload ttl is in seconds, so it is scaled to milliseconds and floored at
                // DEFAULT_TTL. For example, ttl 60 gives 60000 ms, so a push sent at 1000000 ms
                // expires after 1060000 ms unless DEFAULT_TTL is larger.
                long ttl = Math.max(p.getTtl() * 1000L, PushHandler.DEFAULT_TTL);
                String messageId = p.getMessageId();
                if (sentTime + ttl < System.currentTimeMillis()) {
                    PushStore.clearPush(this.getReactApplicationContext(), messageId);
                    removeNotification(messageId);
                }
            }
            // Reached once every record has been checked; an exception from any step rejects
            // instead.
            promise.resolve(Arguments.createMap());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    public void manageInitialNotification(Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                // Because getPushFromIntent deletes the record, a second call for the same launch
                // intent rejects with no message id found.
                Intent intent = activity.getIntent();
                if (intent != null && intent.getExtras() != null) {
                    Push push = getPushFromIntent(intent);
                    WritableMap pushMap = push != null ? push.toMap() : null;
                    if (pushMap != null) {
                        promise.resolve(pushMap);
                    } else {
                        promise.reject(new Exception("no message id found"));
                    }
                } else {
                    promise.reject(new Exception("app not opened by push"));
                }
            } else {
                Log.w(
                        TAG,
                        "Attempt to call getInitialNotification failed. "
                                + "The current activity is not ready, try calling the method"
                                + " later in the React lifecycle."
                );
                // Early in startup no activity is attached yet, so the caller has to retry later.
                promise.reject(new Exception("no activity attached"));
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    public Push getPushFromIntent(@NonNull Intent intent) {
        Push p = null;
        try {
            // Returns null when no stored record matches or a step throws. A found record is
            // consumed: lastId is reset to an empty string and the entry is cleared, so each
            // stored push comes back at most once.
            String messageId = getMessageIdFromIntent(intent.getExtras());
            p = PushStore.readPush(this.getReactApplicationContext(), messageId);
            if (p != null) {
                Log.d(PushModule.TAG, p.toString());
                PushHandler.lastId = "";
                PushStore.clearPush(this.getReactApplicationContext(), messageId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    public void removeNotification(String notificationId) {
        try {
            NotificationManager nm = (NotificationManager) this.getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification whose int id equals String.hashCode of the message id.
            nm.cancel(notificationId.hashCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void rejectPromiseWithExceptionMap(Promise promise, Exception ex) {
        // The extra userInfo map from Utils.getExceptionMap gives JavaScript code and message
        // fields alongside the exception.
        promise.reject(ex, Utils.getExceptionMap(ex));
    }

    public abstract String getName();

    /**
     * Subclasses choose which extras key holds the message id, and that id is used directly as the
     * PushStore key.
     */
    public abstract String getMessageIdFromIntent(Bundle extras);

    @ReactMethod
    public abstract void getToken(ReadableMap options, final Promise promise);

    @ReactMethod
    public abstract void hasPermission(final Promise promise);

    @ReactMethod
    public abstract void getInitialNotification(Promise promise);

    @ReactMethod
    public abstract void deleteToken(final Promise promise);

    @ReactMethod
    public abstract void clearOldStoredNotifications(Promise promise);

}
