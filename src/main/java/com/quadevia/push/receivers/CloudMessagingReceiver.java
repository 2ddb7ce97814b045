/*
 * Turns a broadcast carrying Firebase message extras into a RemoteMessage, wraps it as
 * CloudMessaging, and passes it to PushHandler together with the headless task class for
 * background handling.
 */
package com.quadevia.push.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.quadevia.push.CloudMessaging;
import com.quadevia.push.CloudMessagingHeadless;
import com.quadevia.push.PushHandler;

/**
 * Receives Firebase message broadcasts and hands them to the push handler.
 */
public class CloudMessagingReceiver extends BroadcastReceiver {

    private static final String TAG = "RNFirebaseMsgReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "broadcast received for message");
        try {
            Class<CloudMessagingHeadless> headlessClass = CloudMessagingHeadless.class;
            // Any failure while building or dispatching the message is printed, and the broadcast
            // is dropped.
            CloudMessaging message = new CloudMessaging(new RemoteMessage(intent.getExtras()));
            PushHandler.handleRemoteMessage(context, headlessClass, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
