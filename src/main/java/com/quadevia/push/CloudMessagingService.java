/*
 * Receives Firebase callbacks and forwards new tokens and incoming messages to PushHandler with
 * the application context, wrapping each RemoteMessage as a CloudMessaging push.
 */
package com.quadevia.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class CloudMessagingService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    // Errors from the handler are printed and swallowed, so they never propagate out of the
    // Firebase callbacks.
    try {
      PushHandler.handleToken(this.getApplicationContext(), token);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    try {
      PushHandler.handleRemoteMessage(this.getApplicationContext(), CloudMessagingHeadless.class, new CloudMessaging(remoteMessage));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDeletedMessages() {
      // do nothing
  }

  @Override
  public void onMessageSent(String message) {
      // do nothing
  }

  @Override
  public void onSendError(String id, Exception exception) {
      // do nothing
  }
}
