/*
 * Routes incoming push messages and new tokens to JavaScript. In the foreground it sends a local
 * broadcast carrying the push or token as an extra. In the background, messages start the given
 * headless JS service, while tokens are only logged. Each new message is first stored through
 * PushStore and checked against the previous message id held in static state.
 */
package com.quadevia.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.HeadlessJsTaskService;
import com.quadevia.push.utils.Utils;

public class PushHandler {

    private static final String TAG = "PUSH_HANDLER";

    public static final String NEW_TOKEN_EVENT = "push-token";
    public static final String MESSAGE_EVENT = "push-message";
    public static final String MESSAGE = "message";
    public static final String KEY_TTL = "ttl";
    public static final String KEY_SENT_TIME = "sentTime";
    public static final String TOKEN = "token";

    /**
     * Default time to live in milliseconds: 3600 * 72 * 1000 = 259200000, or 72 hours; Push.getTtl
     * divides it by 1000.
     */
    public static int DEFAULT_TTL = 3600 * 72 * 1000;

    /**
     * Id of the last handled message, shared across calls. Only a repeat of the immediately
     * preceding id is suppressed, so ids A, B, A are all handled.
     */
    public static String lastId = "";

    public static void handleRemoteMessage(Context context, Class headlessJSService, Push push) {
        try {
            if(!lastId.equals(push.getMessageId())) {
                lastId = push.getMessageId();
                PushStore.storePush(context, push);
                Log.d(TAG, "new incoming message " + push);
                if (Utils.isAppInForeground(context)) {
                    Log.d(TAG, "app is in foreground, send event by js emitter");
                    Intent intent = new Intent(MESSAGE_EVENT);
                    intent.putExtra(MESSAGE, push);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    if (push.hasOnlyData()) {
                        Log.d(TAG, "app is in background, start headless js service");
                        try {
                            Intent intent = new Intent(context, headlessJSService);
                            intent.putExtra(MESSAGE, push);
                            // startService returns null when the service cannot be found, and then
                            // no wake lock is taken; otherwise the headless task wake lock is
                            // acquired at once.
                            ComponentName name = context.startService(intent);
                            if (name != null) {
                                HeadlessJsTaskService.acquireWakeLockNow(context);
                            }
                        } catch (IllegalStateException ex) {
                            Log.e(TAG, "Background messages only work if the message priority is set to 'high'");
                        }
                    }
                }
            } else {
                Log.e(TAG, "message " + lastId + " already shown");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void handleToken(Context context, String token){
        try {
            Log.d(TAG, "new push token " + token);
            if(Utils.isAppInForeground(context)) {
                Intent intent = new Intent(NEW_TOKEN_EVENT);
                intent.putExtra(TOKEN, token);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                Log.d(TAG, "the app is closed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
