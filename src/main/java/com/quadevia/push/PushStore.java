/*
 * Keeps push payloads as JSON strings in a private SharedPreferences file keyed by message id, so
 * a push can be looked up when its notification is opened. Writes go through a lazily created
 * single-thread executor and finish after storePush returns. Reads and deletes run on the calling
 * thread. Every method catches and prints exceptions instead of throwing them.
 */
package com.quadevia.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PushStore {

    private static final String PUSH_STORE = "push_store";

    private static Executor executor;

    public static void initExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public static void storePush(Context context, Push push) {
        try {
            initExecutor();
            // Storing the same message id again overwrites the earlier JSON. apply() then persists
            // asynchronously, on top of the hop to the executor.
            executor.execute(() -> {
                try {
                    SharedPreferences pushStore = context.getSharedPreferences(PUSH_STORE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pushStore.edit();
                    editor.putString(push.getMessageId(), push.getJson().toString());
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Push readPush(Context context, String messageId) {
        Push p = null;
        try {
            SharedPreferences pushStore = context.getSharedPreferences(PUSH_STORE, Context.MODE_PRIVATE);
            // A missing id makes the default value fail to parse; that exception is caught and
            // null is returned.
            p = new Push(new JSONObject(pushStore.getString(messageId, "")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    public static void clearPush(Context context, String messageId) {
        try {
            SharedPreferences pushStore = context.getSharedPreferences(PUSH_STORE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pushStore.edit().remove(messageId);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<Push> getAll(Context context) {
        List<Push> push = new ArrayList<>();
        try {
            SharedPreferences pushStore = context.getSharedPreferences(PUSH_STORE, Context.MODE_PRIVATE);
            Map<String, ?> all = pushStore.getAll();
            // Each value is expected to be a JSON string. The first entry that fails to parse ends
            // the loop, and the pushes gathered so far are returned in no defined order.
            for (String key : all.keySet()) {
                push.add(new Push(new JSONObject((String)all.get(key))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return push;
    }
}
