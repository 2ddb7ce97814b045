// Stand-in for Firebase Messaging's RemoteMessage (firebase-messaging isn't served here; messages come through
// Google Play services): a message read from the Bundle as FCM delivers it (google.* keys, gcm.notification.* for the
// notification part, the rest as data).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public String getMessageId() {
        String id = string("google.message_id");
        return id != null ? id : string("message_id");
    }

    public long getSentTime() {
        return number("google.sent_time");
    }

    public int getTtl() {
        return (int) number("google.ttl");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("message_type") && !key.equals("collapse_key") && string(key) != null) {
                data.put(key, string(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) {
                return new Notification(part("title"), part("body"));
            }
        }
        return null;
    }

    private String part(String name) {
        String v = string("gcm.notification." + name);
        return v != null ? v : string("gcm.n." + name);
    }

    private long number(String key) {
        Object v = bundle.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0 : Long.parseLong(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // FCM hands every value as a string; a value of another type is read as its text.
    private String string(String key) {
        Object v = bundle.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Holds only title and body; Firebase's Notification also has icon, click action and more.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
