/*
 * Exposes notification calls to JavaScript under the name Notifications and forwards removal,
 * display and channel creation to a NotificationHelper built once with the React context. Each
 * forwarding method passes its promise on to the helper, and only a NullPointerException thrown
 * synchronously is turned into a rejection here. The private parsers turn an Intent into a JS map.
 * A remote-push intent, recognised by google.message_id, is tried first, then a local one carrying
 * notificationId, and the result is null when neither matches.
 */
package com.quadevia.tabridge.modules;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.quadevia.tabridge.helpers.NotificationHelper;

@ReactModule(name = "Notifications")
public class NotificationsModule extends ReactContextBaseJavaModule {
    /**
     * Created in the constructor and never reassigned; every bridge method goes through it.
     */
    private NotificationHelper manager;

    public NotificationsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.manager = new NotificationHelper(reactContext);
    }

    @Override
    public String getName() {
        return "Notifications";
    }

    @ReactMethod
    public void removeDeliveredNotification(String notificationId, Promise promise) {
        // Only NullPointerException is caught; any other exception from the helper propagates out
        // of this method.
        try {
            this.manager.removeDeliveredNotification(notificationId, promise);
        } catch (NullPointerException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void displayNotification(ReadableMap notification, Promise promise) {
        try {
            this.manager.displayNotification(notification, promise);
        } catch (NullPointerException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void createChannel(ReadableMap channelConfig, Promise promise) {
        try {
            // Notification channels exist only from Android O (API 26); older systems get a
            // rejection without calling the helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.manager.setupChannel(channelConfig, promise);
            } else {
                promise.reject(new Exception("unsupported by system"));
            }
        } catch (NullPointerException e) {
            promise.reject(e);
        }
    }

    private WritableMap parseIntentForNotification(Intent intent) {
        // Remote parsing runs first, so an intent carrying both google.message_id and
        // notificationId is reported as a remote notification.
        WritableMap notification = parseIntentForRemoteNotification(intent);

        if (notification == null) {
            notification = parseIntentForLocalNotification(intent);
        }

        return notification;
    }

    private WritableMap parseIntentForLocalNotification(Intent intent) {
        if (intent.getExtras() == null || !intent.hasExtra("notificationId")) {
            return null;
        }

        // Result shape is {action, notification: all extras, results}. The results entry holds
        // RemoteInput reply values and is added only when the intent carries them.
        WritableNativeMap data = Arguments.makeNativeMap(intent.getExtras());
        WritableMap notification = Arguments.createMap();
        notification.putString("action", intent.getAction());
        notification.putMap("notification", data);

        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

        if (remoteInput != null) {
            notification.putMap("results", Arguments.makeNativeMap(remoteInput));
        }

        return notification;
    }

    private WritableMap parseIntentForRemoteNotification(Intent intent) {
        if (intent.getExtras() == null || !intent.hasExtra("google.message_id")) {
            return null;
        }

        Bundle data = intent.getExtras();
        WritableMap notification = Arguments.createMap();
        WritableMap dataObj = Arguments.createMap();

        for (String param : data.keySet()) {
            // Parse known attributes.
            if (param.equals("google.message_id")) {
                // The message id becomes notificationId, and every extra that is not skipped below
                // is copied into data as a string.
                notification.putString("notificationId", data.getString(param));

                continue;
            } else if (param.equals("collapse_key") || param.equals("from") || param.equals("google.sent_time")
                    || param.equals("google.ttl") || param.equals("_fbSourceApplicationHasBeenSet")) {
                // Transport keys are dropped. For example, extras {google.message_id: "m1", from:
                // "x", title: "Hi"} give notificationId "m1" and data {title: "Hi"}.
                // Bundle.getString yields null for non-String values, so such extras appear as
                // null in data.
                continue;
            }

            // Add all other properties to the data object.
            dataObj.putString(param, data.getString(param));
        }

        notification.putMap("data", dataObj);

        WritableMap newIntent = Arguments.createMap();
        newIntent.putString("action", intent.getAction());
        // The final map is {action, notification: {notificationId, data}}.
        newIntent.putMap("notification", notification);

        return newIntent;
    }

    private WritableMap parseNotificationBundle(Bundle notification) {
        // Converts a notification Bundle directly with Arguments.makeNativeMap, with no key
        // filtering.
        return Arguments.makeNativeMap(notification);
    }

}
