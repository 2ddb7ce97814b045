/*
 * Wraps the system NotificationManager for requests coming from React Native, and each request
 * carries a Promise for its result. setupChannel validates a ReadableMap and creates a
 * notification channel only when none with that id exists. removeDeliveredNotification cancels a
 * posted notification by a hashed id. displayNotification converts its map to a Bundle and hands
 * it, together with the promise, to a NotificationTask.
 */
package com.quadevia.tabridge.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.quadevia.tabridge.tasks.NotificationTask;

public class NotificationHelper {

  private static final String TAG = "Notification";
  private final NotificationManager notificationManager;
  private final ReactApplicationContext context;

  public NotificationHelper(final ReactApplicationContext context) {
    this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    this.context = context;
  }

  public void setupChannel(final ReadableMap map, final Promise promise) {

    Log.d(TAG, "setup channel...");

    if (map == null) {
      Log.d(TAG, "config is null");
      promise.reject(new Exception("configuration mustn't be empty"));
      return;
    }

    if (!map.hasKey("id")) {
      Log.d(TAG, "missing channel id");
      promise.reject(new Exception("missing id"));
      return;
    }

    String id = map.getString("id");
    String name = map.getString("name");
    String description = map.getString("description");
    // Importance falls back to IMPORTANCE_DEFAULT, and a value supplied in the map is used
    // unchanged.
    int importance = NotificationManager.IMPORTANCE_DEFAULT;

    if (map.hasKey("importance"))
      importance = map.getInt("importance");

    Log.d(TAG, "channel id: " + id);
    Log.d(TAG, "channel name: " + name);
    Log.d(TAG, "channel description: " + description);
    Log.d(TAG, "channel importance: " + importance);

    NotificationChannel channel = notificationManager.getNotificationChannel(id);

    // An existing channel is left as it is and the promise still resolves, so this method never
    // changes the name, description or importance of an id already registered.
    if (channel != null) {
      Log.d(TAG, "channel already exists");
      promise.resolve(id + " already exists");
      return;
    }

    try {
      channel = new NotificationChannel(id, name, importance);
      channel.enableLights(true);
      channel.setShowBadge(true);

      // IMPORTANCE_LOW is 2, so vibration is on for low, default and high channels and off for min
      // (1) and none (0).
      if (importance >= NotificationManager.IMPORTANCE_LOW) {
        channel.enableVibration(true);
      } else {
        channel.enableVibration(false);
      }

      channel.setDescription(description);
      // Public visibility shows the full notification content on a secure lock screen.
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      notificationManager.createNotificationChannel(channel);

      promise.resolve("created: " + id);
      Log.d(TAG, "channel created");

    } catch (Exception e) {
      promise.reject(e);
    }
  }

  public void removeDeliveredNotification(String notificationId, Promise promise) {
    try {
      Log.d(TAG, "remove notification id: " + notificationId);
      // The int notification id is the string's hashCode, so "abc" becomes 96354, and only a
      // notification posted under that same int is cancelled. A null id throws here and rejects
      // the promise.
      notificationManager.cancel(notificationId.hashCode());
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  public void displayNotification(final ReadableMap map, final Promise promise) {

    if (map != null)
      Log.d(TAG, "display notification: " + map.toString());

    Bundle bundle = Arguments.toBundle(map);

    // The task receives the promise, and this method never settles it itself.
    NotificationTask task = new NotificationTask(context, notificationManager, bundle, promise);
    task.execute();
  }
}
