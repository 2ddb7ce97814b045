// Stand-in for Firebase Messaging's FirebaseMessaging (firebase-messaging isn't served here, and its tokens come
// from Google Play services and Google's servers, which aren't here): hands out a token it makes at random and keeps
// until deleteToken(), as real gms Tasks.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final SecureRandom random = new SecureRandom();
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] id = new byte[8];
            byte[] key = new byte[96];
            random.nextBytes(id);
            random.nextBytes(key);
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            token = b64.encodeToString(id) + ":APA91b" + b64.encodeToString(key);
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        // Only forgets the token, while Firebase also deletes it on its servers.
        token = null;
        return Tasks.forResult(null);
    }
}
