/*
 * Builds and posts one system notification on a background thread from a Bundle of fields, then
 * settles the optional React Native promise. doInBackground reads the context from a weak
 * reference, creates a builder on the Bundle's channelId and applies whichever optional fields are
 * present. It then adds the launcher image as the large icon and a tap intent that reopens
 * TaActivity with the whole Bundle as extras. The hash of message_id serves as both the
 * notification id and the PendingIntent request code. The promise is rejected under one error code
 * whenever posting cannot finish; onPostExecute then drops the context reference.
 */
package com.quadevia.tabridge.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.quadevia.tabridge.R;
import com.quadevia.tabridge.TaActivity;

import java.lang.ref.WeakReference;

public class NotificationTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "NotificationTask";
    /**
     * Supplied by the caller; only used to post the built notification.
     */
    private final NotificationManager notificationManager;
    /**
     * Fields read are message_id, channelId, body, data (a nested Bundle), sound, subtitle and
     * title; the whole Bundle also becomes the tap intent's extras.
     */
    private final Bundle notification;
    /**
     * May be null; every settle call below is guarded for that case.
     */
    private final Promise promise;
    /**
     * Held weakly so a pending task does not keep the React context alive; if it has been
     * collected, doInBackground rejects early.
     */
    private final WeakReference<ReactContext> contextRef;

    public NotificationTask(ReactContext context,
                            NotificationManager notificationManager,
                            Bundle notification,
                            Promise promise) {
        this.contextRef = new WeakReference<>(context);
        this.promise = promise;
        this.notification = notification;
        this.notificationManager = notificationManager;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        this.contextRef.clear();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Read once here; the icon helpers further down read the reference again on their own.
            ReactContext context = this.contextRef.get();
            if (context == null) {
                if (promise != null) {
                    promise.reject("notification/display_notification_error", "Could not find main activity class");
                }
                return null;
            }
            String messageId = notification.getString("message_id");
            Log.d(TAG, "ID: " + messageId);
            // Stays null if the builder constructor throws, which the check below turns into a
            // rejection.
            NotificationCompat.Builder notificationBuilder = null;

            try {
                String channelID = notification.getString("channelId");
                notificationBuilder = new NotificationCompat.Builder(context, channelID);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (notificationBuilder == null) {
                if (promise != null) {
                    promise.reject("notification/display_notification_error", "Could not find notification builder");
                }
                return null;
            }

            // Each optional setter runs only when its key exists, so absent keys keep the
            // builder's defaults rather than being set to null.
            if (notification.containsKey("body")) {
                notificationBuilder = notificationBuilder.setContentText(notification.getString("body"));
            }

            if (notification.containsKey("data")) {
                notificationBuilder = notificationBuilder.setExtras(notification.getBundle("data"));
            }

            // See getSound for how the string maps to a URI.
            if (notification.containsKey("sound")) {
                notificationBuilder = notificationBuilder.setSound(getSound(context, notification.getString("sound")));
            }

            if (notification.containsKey("subtitle")) {
                notificationBuilder = notificationBuilder.setSubText(notification.getString("subtitle"));
            }

            if (notification.containsKey("title")) {
                notificationBuilder = notificationBuilder.setContentTitle(notification.getString("title"));
            }

            // Looked up as a mipmap first, then as a drawable; decodeResource yields null if no
            // image decodes, and then no large icon is set.
            Bitmap bitmapIcon = getBitmap("ic_launcher");
            if(bitmapIcon != null){
                notificationBuilder = notificationBuilder.setLargeIcon(bitmapIcon);
            }

            // A missing message_id leaves messageId null, so the hashCode call inside createIntent
            // throws and the outer catch rejects the promise.
            PendingIntent intent = createIntent(context, notification, messageId);
            Notification notif = notificationBuilder
                    .setSmallIcon(R.drawable.icon_push)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .build();

            // Reusing a message_id gives the same int id, so the new notification replaces the
            // earlier one instead of stacking.
            notificationManager.notify(messageId.hashCode(), notif);

            if (promise != null) {
                promise.resolve(null);
            }
        } catch (Exception e) {
            // Any failure after the context check ends here, so the promise is always settled
            // once.
            Log.e(TAG, "Failed to send notification", e);
            if (promise != null) {
                promise.reject("notification/display_notification_error", "Could not send notification", e);
            }
        }
        return null;
    }

    /**
     * Builds the tap intent that opens TaActivity and carries the notification Bundle as extras.
     */
    private PendingIntent createIntent(Context context, Bundle data, String id) {
        Intent intent = new Intent(context, TaActivity.class);
        // SINGLE_TOP delivers the intent to an existing top instance of the activity instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(data);
        // The request code comes from the id, so each message gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras when the same id recurs. FLAG_IMMUTABLE is added
        // only on API 23 and later.
        return PendingIntent.getActivity(context, id.hashCode(), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Bitmap getBitmap(String largeIcon){
        int resId = getIcon(largeIcon);
        return BitmapFactory.decodeResource(this.contextRef.get().getResources(), resId);
    }

    private int getIcon(String icon) {
        Context context = this.contextRef.get();
        int id = getResourceId(contextRef.get(), "mipmap", icon);
        // getIdentifier returns 0 when nothing matches, and that 0 triggers the drawable fallback.
        return (id == 0) ? getResourceId(context, "drawable", icon) : id;
    }

    private int getResourceId(Context context, String type, String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Resolution order: null gives no sound, anything with "://" is parsed as a full URI, and
     * "default" in any case gives the system notification tone. Any other value is treated as a
     * raw resource name.
     */
    private Uri getSound(Context context, String sound) {
        if (sound == null) {
            return null;
        } else if (sound.contains("://")) {
            return Uri.parse(sound);
        } else if (sound.equalsIgnoreCase("default")) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        int id = getResourceId(context, "raw", sound);

        // Retries without the extension, so "chime.mp3" is looked up as "chime".
        if (id == 0 && sound.contains(".")) {
            id = getResourceId(context, "raw", sound.substring(0, sound.lastIndexOf('.')));
        }

        // If both lookups fail, id is 0 and the URI ends in "/0".
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
    }
}
