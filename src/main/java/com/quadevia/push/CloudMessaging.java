package com.quadevia.push;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message received from Firebase Cloud Messaging. Its JSON holds the message's
 * messageId, sentTime, ttl, data and (when it has one) notification.
 * It is parcelled as its parent: read back from a Parcel it is a {@link Push} with the same JSON.
 */
public class CloudMessaging extends Push {

    /**
     * getMessageId and hasOnlyData read the message itself, not the JSON.
     */
    private final RemoteMessage remoteMessage;

    public CloudMessaging(RemoteMessage remoteMessage) throws JSONException {
        super(toJson(remoteMessage));
        this.remoteMessage = remoteMessage;
    }

    private static JSONObject toJson(RemoteMessage remoteMessage) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("messageId", remoteMessage.getMessageId());
        json.put(PushHandler.KEY_SENT_TIME, remoteMessage.getSentTime());
        json.put(PushHandler.KEY_TTL, remoteMessage.getTtl());
        json.put("data", new JSONObject(remoteMessage.getData()));
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            JSONObject n = new JSONObject();
            // A null title or body leaves its key out, because JSONObject.put with a null value
            // removes the key.
            n.put("title", notification.getTitle());
            n.put("body", notification.getBody());
            json.put("notification", n);
        }
        return json;
    }

    @Override
    public String getMessageId() {
        return remoteMessage.getMessageId();
    }

    @Override
    public boolean hasOnlyData() {
        // Any notification part makes it not data-only, even when data is present as well.
        return remoteMessage.getNotification() == null;
    }
}
