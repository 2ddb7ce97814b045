/*
 * Tests push messaging through TaHost, which feeds the running app text commands (push, token,
 * intent, broadcast, background, foreground, wait, or Module.method with JSON arguments) and
 * returns the lines it printed. Promise answers appear as "resolve …" or "reject …", JS events as
 * "event name payload", and headless task starts as "headless name payload". Each test starts its
 * own host, passing launch-intent extras as JSON, and stores it in host for the two helpers.
 */
package com.quadevia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.quadevia.tabridge.TaActivity;
import com.quadevia.tabridge.start.TaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Push jobs through the app's start: messages and tokens as the Firebase stand-in delivers them. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest {
    /**
     * Set by each test before run or call is used.
     */
    private TaHost host;

    /** Runs a command; the first line it produced starting with prefix (waiting a little for late ones), or null. */
    private String run(String command, String prefix) throws Exception {
        for (String line : host.exec(command)) {
            if (line.startsWith(prefix)) return line;
        }
        // The 1000 ms cap keeps the assertNull checks short when no such line is expected.
        return host.await(prefix, 1000);
    }

    /**
     * Looks only at the lines exec returns, without waiting, so the promise must settle during the
     * command; otherwise the result is null.
     */
    private String call(String command) throws Exception {
        for (String line : host.exec(command)) {
            if (line.startsWith("resolve") || line.startsWith("reject")) return line;
        }
        return null;
    }

    @Test
    public void tokenStaysUntilDeleted() throws Exception {
        host = TaHost.start("{}");
        String token = call("CloudMessagingModule.getToken [{}]");
        // The token must be a quoted string of word characters and dashes around a colon and a
        // fixed marker.
        assertTrue(token, token.matches("resolve \"[\\w-]+:APA91b[\\w-]+\""));
        // A second request returns the same token. After deleteToken, a new one is issued.
        assertEquals(token, call("CloudMessagingModule.getToken [{}]"));
        assertEquals("resolve {}", call("CloudMessagingModule.deleteToken []"));
        assertNotEquals(token, call("CloudMessagingModule.getToken [{}]"));
    }

    @Test
    public void hasPermissionFollowsNotificationSettings() throws Exception {
        host = TaHost.start("{}");
        // Resolves 1 while notifications are enabled, which is the default here, and 0 once the
        // test disables them.
        assertEquals("resolve 1", call("CloudMessagingModule.hasPermission []"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals("resolve 0", call("CloudMessagingModule.hasPermission []"));
    }

    @Test
    public void foregroundMessageGoesToJsOnceAndOpensFromTheStore() throws Exception {
        host = TaHost.start("{}");
        // The expected json shows the mapping: google.message_id, sent_time and ttl become
        // messageId, sentTime 5 and ttl 60 as numbers, and gcm.notification.* becomes
        // notification. "from" is dropped and the leftover key k goes to data.
        String push = "push {\"google.message_id\":\"f1\",\"google.sent_time\":\"5\",\"google.ttl\":\"60\","
                + "\"gcm.notification.title\":\"T\",\"gcm.notification.body\":\"B\",\"from\":\"x\",\"k\":\"v\"}";
        String json = "{\"messageId\":\"f1\",\"sentTime\":5,\"ttl\":60,\"data\":{\"k\":\"v\"},"
                + "\"notification\":{\"title\":\"T\",\"body\":\"B\"}}";
        assertEquals("event push_message_received " + json, run(push, "event push_message_received"));
        // Pushing the same message id again produces no event within the wait, so duplicates are
        // dropped.
        assertNull(run(push, "event push_message_received"));
        // stored: opening its notification while the app runs brings the stored message
        host.exec("wait 100");
        // An intent carrying only the message id yields the full stored message.
        assertEquals("event push_notification_opened " + json, run("intent {\"google.message_id\":\"f1\"}", "event push_notification_opened"));
    }

    @Test
    public void backgroundDataMessageStartsHeadlessTask() throws Exception {
        host = TaHost.start("{}");
        // Puts the app in the background, where data messages go to the headless task instead of
        // to JS events.
        host.exec("background");
        String headless = run("push {\"google.message_id\":\"b1\",\"k\":\"v\"}", "headless");
        // With no sent_time or ttl, both come out as 0, and no notification field appears.
        assertEquals("headless CloudMessagingHeadlessTask {\"messageId\":\"b1\",\"sentTime\":0,\"ttl\":0,\"data\":{\"k\":\"v\"}}", headless);
        // with a notification part the system shows it: no task
        assertNull(run("push {\"google.message_id\":\"b2\",\"gcm.notification.title\":\"T\"}", "headless"));
        host.exec("foreground");
        host.exec("wait 100");
        // Both b1 and b2 were stored, although only b1 started a task.
        assertTrue(run("intent {\"google.message_id\":\"b1\"}", "event push_notification_opened").startsWith("event push_notification_opened {\"messageId\":\"b1\""));
        assertTrue(run("intent {\"google.message_id\":\"b2\"}", "event push_notification_opened").startsWith("event push_notification_opened {\"messageId\":\"b2\""));
    }

    @Test
    public void broadcastMessageInBackgroundStartsHeadlessTask() throws Exception {
        host = TaHost.start("{}");
        host.exec("background");
        // A broadcast with the RECEIVE action is handled the same way as a push.
        assertEquals("headless CloudMessagingHeadlessTask {\"messageId\":\"r1\",\"sentTime\":0,\"ttl\":0,\"data\":{\"k\":\"v\"}}",
                run("broadcast com.google.android.c2dm.intent.RECEIVE {\"google.message_id\":\"r1\",\"k\":\"v\"}", "headless"));
    }

    @Test
    public void newTokenGoesToJs() throws Exception {
        host = TaHost.start("{}");
        // The token reaches JS as a quoted JSON string.
        assertEquals("event push_token_refresh \"abc\"", run("token abc", "event push_token_refresh"));
    }

    @Test
    public void initialNotificationIsTheStoredMessageOfTheLaunchIntent() throws Exception {
        // The launch intent already names i1, and the push that follows stores that message.
        host = TaHost.start("{\"google.message_id\":\"i1\"}");
        host.exec("push {\"google.message_id\":\"i1\",\"k\":\"v\"}");
        host.exec("wait 100");
        assertEquals("resolve {\"messageId\":\"i1\",\"sentTime\":0,\"ttl\":0,\"data\":{\"k\":\"v\"}}",
                call("CloudMessagingModule.getInitialNotification []"));
        // read once: cleared from the store
        assertEquals("reject EUNSPECIFIED no message id found", call("CloudMessagingModule.getInitialNotification []"));
        // opened from the launcher: no extras
        host.activity().setIntent(new Intent(host.activity(), TaActivity.class));
        // The two rejections differ: extras with no stored message give "no message id found",
        // while an intent without extras gives "app not opened by push".
        assertEquals("reject EUNSPECIFIED app not opened by push", call("CloudMessagingModule.getInitialNotification []"));
    }

    @Test
    public void clearOldStoredNotificationsRemovesExpiredOnes() throws Exception {
        host = TaHost.start("{}");
        // Five days in milliseconds is 432,000,000, which is subtracted from now.
        long fiveDaysAgo = System.currentTimeMillis() - 5 * 24 * 3600 * 1000L;
        // The channel has to exist before displayNotification can use channel "c".
        host.exec("Notifications.createChannel [{\"id\":\"c\",\"name\":\"c\",\"description\":\"c\"}]");
        // expired: sent long ago with no ttl (72 hours kept); fresh: FCM's default ttl of 4 weeks
        host.exec("push {\"google.message_id\":\"old\",\"google.sent_time\":\"1000\"}");
        // A ttl of 2419200 seconds is 28 days, so a message sent five days ago is still fresh.
        host.exec("push {\"google.message_id\":\"new\",\"google.sent_time\":\"" + fiveDaysAgo + "\",\"google.ttl\":\"2419200\"}");
        for (String id : new String[] {"old", "new"}) {
            // message_id ties each shown notification to its stored message.
            call("Notifications.displayNotification [{\"channelId\":\"c\",\"message_id\":\"" + id + "\",\"title\":\"t\"}]");
        }
        host.exec("wait 100");
        assertEquals("resolve {}", call("CloudMessagingModule.clearOldStoredNotifications []"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] shown = nm.getActiveNotifications();
        assertEquals(1, shown.length);
        // The remaining notification's id is the hashCode of its message id.
        assertEquals("new".hashCode(), shown[0].getId());
        // The expired message is also gone from the store, so opening it brings no event.
        assertNull(run("intent {\"message_id\":\"old\"}", "event push_notification_opened"));
        assertTrue(run("intent {\"message_id\":\"new\"}", "event push_notification_opened").startsWith("event push_notification_opened {\"messageId\":\"new\""));
    }
}
