/*
 * main hands the inner Run class to TaStart.runUnderRobolectric, which runs its test method under
 * Robolectric. The test starts a CollectorServer on a local port and points both the listener and
 * the UserDB client at it over plain HTTP. It tracks two events and requests UserDB data. It then
 * prints what the server received and the segments the listener holds, before shutting both down.
 */
package com.obbetro.listener.example;

import android.app.Activity;

import com.obbetro.collector.CollectorServer;
import com.obbetro.listener.tracker.MListener;
import com.obbetro.listener.tracker.MUserDB;
import com.obbetro.listener.tracker.MUtil;
import com.obbetro.listener.tracker.events.MActionEvent;
import com.obbetro.listener.tracker.events.MPageView;
import com.quadevia.tabridge.start.TaStart;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The tracker library's example: an MListener for an activity sends a page view and an action
 * event with an offer to the local collector, then fetches the user's UserDB record.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.obbetro.listener.example.TrackerExample
 */
public class TrackerExample {

    public static void main(String[] args) {
        TaStart.runUnderRobolectric(Run.class);
    }

    // Runs under Robolectric, the Android host
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            CollectorServer server = new CollectorServer();
            String host = "127.0.0.1:" + server.port();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            MListener listener = new MListener.Builder(activity, "demo-customer", "it")
                    .collectorUrl(host)
                    .requestSecurity(false)
                    .appId("example")
                    .build();
            MUserDB userDB = new MUserDB.Builder(listener)
                    .userDBUrl("http://" + host)
                    .minPageViews(1)
                    .build();

            listener.track(new MPageView.Builder()
                    .pageUrl("https://news.example/sport/derby")
                    .pageTitle("Derby day")
                    .section("sport")
                    .build());

            // The offer is a MapDef, the map type MUtil uses for JSON objects.
            MUtil.MapDef offer = new MUtil.MapDef();
            offer.put("id", "digital-monthly");
            offer.put("price", "9.99");
            listener.track(new MActionEvent.Builder()
                    .type("click")
                    .action("subscribe")
                    .addOffer(offer)
                    .build());

            userDB.getUserDBData();

            System.out.println("The collector received:");
            // Waits for three events, for at most 10000 ms, and prints five fields from each.
            for (Map<String, String> event : server.awaitEvents(3, 10000)) {
                System.out.println("  e=" + event.get("e") + " url=" + event.get("url") + " duid=" + event.get("duid")
                        + " vid=" + event.get("vid") + " pid=" + event.get("pid"));
                // cx appears only on some events and is printed after CollectorServer.decode.
                if (event.containsKey("cx")) {
                    System.out.println("    cx=" + CollectorServer.decode(event.get("cx")));
                }
            }
            System.out.println("UserDB segments: " + listener.getUserDBSegments());

            listener.onDestroy();
            server.stop();
        }
    }
}
