/*
 * Exposes Firebase Cloud Messaging to React Native JavaScript as promise-returning methods.
 * Permission, stored-notification and initial-notification calls are handed to the PushModule base
 * class. Token fetch and deletion call FirebaseMessaging directly and settle the promise from the
 * task's completion listener. getMessageIdFromIntent lets the base class read a message id from a
 * bundle, whichever key the payload used.
 */
package com.quadevia.push;

import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class CloudMessagingModule extends PushModule {
  private static final String TAG = "Messaging";

  public CloudMessagingModule(ReactApplicationContext reactContext) {
      super(reactContext);
  }

  @ReactMethod
  public void hasPermission(Promise promise) {
      managePermission(promise);
  }

  @ReactMethod
  public void clearOldStoredNotifications(Promise promise) {
    manageOldNotifications(promise);
  }

  @ReactMethod
  public void getInitialNotification(Promise promise) {
    manageInitialNotification(promise);
  }

  /**
   * Resolves with the registration token string once the asynchronous task completes. A failed
   * task rejects with its exception, and an exception thrown before the listener is attached
   * rejects through the outer catch. The options map is not read.
   */
  @ReactMethod
  public void getToken(ReadableMap options, final Promise promise) {
    try {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        rejectPromiseWithExceptionMap(promise, task.getException());
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    String token = task.getResult();
                    promise.resolve(token);
                    }
                });
    } catch (Exception e) {
        rejectPromiseWithExceptionMap(promise, e);
    }
  }

  /**
   * Resolves with an empty map after deletion, so JavaScript receives an object rather than null.
   * Failures reject the same way as in getToken.
   */
  @ReactMethod
  public void deleteToken(final Promise promise) {
    try {
        FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    if (!task.isSuccessful()) {
                        rejectPromiseWithExceptionMap(promise, task.getException());
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    promise.resolve(Arguments.createMap());
                    }
                });
    } catch (Exception e) {
        rejectPromiseWithExceptionMap(promise, e);
    }
  }

  /**
   * Tries messageId, then message_id, then google.message_id, and returns the first non-null
   * value, or null when none is present. For example, a bundle holding only google.message_id
   * yields that value.
   */
  @Override
  public String getMessageIdFromIntent(Bundle bundle) {
      String messageId = bundle.getString("messageId");
      if (messageId == null) {
          messageId = bundle.getString("message_id");
      }
      if (messageId == null) {
          messageId = bundle.getString("google.message_id");
      }
      return messageId;
  }

  @Override
  public String getName() {
      return "CloudMessagingModule";
  }
}
