/*
 * Robolectric tests that drive a TaHost, each started with the config "{}", by sending it text
 * commands and comparing the lines it returns with the expected replies. Bridge calls are written
 * as "Module.method" followed by a JSON array of the JS arguments. The other commands
 * ("notifications", "background", "push", "foreground", "open") act as the app would. Posted
 * notifications and channels are read back through the Robolectric shadow of the application's
 * NotificationManager. Together they check channel creation, showing, listing, removing and
 * opening a notification, and rejection when no message id is given.
 */
package com.quadevia.tabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.quadevia.tabridge.start.TaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Importance 4 in the JS arguments is expected to become NotificationManager.IMPORTANCE_HIGH,
     * whose value is also 4.
     */
    private static final String CHANNEL = "Notifications.createChannel [{\"id\":\"news\",\"name\":\"News\",\"description\":\"Daily\",\"importance\":4}]";
    /**
     * The message_id "m1" also sets the Android notification id, which the tests compute as
     * "m1".hashCode().
     */
    private static final String DISPLAY = "Notifications.displayNotification [{\"channelId\":\"news\",\"message_id\":\"m1\","
            + "\"title\":\"Title\",\"body\":\"Body\",\"subtitle\":\"Sub\",\"sound\":\"default\",\"data\":{\"article\":\"42\"}}]";

    /**
     * The application's own manager, which sees every notification the host posts; the shadow of
     * it lists them.
     */
    private final NotificationManager manager = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void createChannelOnce() throws Exception {
        TaHost host = TaHost.start("{}");
        assertEquals(List.of("resolve \"created: news\""), host.exec(CHANNEL));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("news").getImportance());
        // Creating the same id a second time still resolves, with a different message, rather than
        // rejecting.
        assertEquals(List.of("resolve \"news already exists\""), host.exec(CHANNEL));
        // A channel without an id rejects with code EUNSPECIFIED and the reason as the message.
        assertEquals(List.of("reject EUNSPECIFIED missing id"), host.exec("Notifications.createChannel [{\"name\":\"x\"}]"));
    }

    @Test
    public void displayOpenAndRemove() throws Exception {
        TaHost host = TaHost.start("{}");
        host.exec(CHANNEL);
        assertEquals(List.of("resolve null"), host.exec(DISPLAY));
        // The id is the hash of the message id, so the same hash finds the notification the host
        // posted.
        Notification n = shadowOf(manager).getNotification("m1".hashCode());
        assertEquals("news", n.getChannelId());
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Sub", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        // Keys in "data" are expected to be copied into the notification extras as strings.
        assertEquals("42", n.extras.getString("article"));
        assertEquals(R.drawable.icon_push, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());

        // Swapping "m1" and "Title" in the command text gives a second notification with id
        // "m2".hashCode() and title "Other". The listing then shows both in posting order, each as
        // "notification <id> <channel> <title> | <body>".
        host.exec(DISPLAY.replace("m1", "m2").replace("Title", "Other"));
        assertEquals(List.of("notification " + "m1".hashCode() + " news Title | Body", "notification " + "m2".hashCode() + " news Other | Body"),
                host.exec("notifications"));

        // Removing by message id clears only m1, so m2 remains in the next listing.
        assertEquals(List.of("resolve null"), host.exec("Notifications.removeDeliveredNotification [\"m1\"]"));
        assertEquals(List.of("notification " + "m2".hashCode() + " news Other | Body"), host.exec("notifications"));
        // tapped: the stored push of that message reaches JS
        host.exec("background");
        // A push received while the app is in the background is kept under its google.message_id.
        // Opening m2 later emits it with sentTime and ttl 0 and with only the other keys under
        // data.
        host.exec("push {\"google.message_id\":\"m2\",\"k\":\"v\"}");
        host.exec("foreground");
        assertEquals(List.of("event push_notification_opened {\"messageId\":\"m2\",\"sentTime\":0,\"ttl\":0,\"data\":{\"k\":\"v\"}}"),
                host.exec("open m2"));
        // m1 was removed, so tapping it gives an error line instead of an event.
        assertEquals(List.of("error no notification m1"), host.exec("open m1"));
    }

    @Test
    public void displayNeedsMessageId() throws Exception {
        TaHost host = TaHost.start("{}");
        host.exec(CHANNEL);
        // Without message_id there is no notification id, and the call rejects with
        // display_notification_error; the assertion below checks that nothing was posted.
        assertEquals(List.of("reject notification/display_notification_error Could not send notification"),
                host.exec("Notifications.displayNotification [{\"channelId\":\"news\",\"title\":\"T\"}]"));
        assertEquals(0, shadowOf(manager).size());
    }
}
