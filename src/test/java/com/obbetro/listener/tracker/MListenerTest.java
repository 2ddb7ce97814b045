/*
 * Exercises MListener end to end under Robolectric by sending events to a local CollectorServer
 * and checking what it received as decoded parameter maps. setUp creates the server, a started
 * Activity and a listener with activity and location tracking off. Tests that need other options
 * replace the listener field with a fresh one, and tearDown destroys the current listener before
 * stopping the server. The event-complete callback pushes each result, or each failure message,
 * into the shared queue sent, so the callback can be checked apart from the server. MUserDB
 * builders come from the current listener and point at the same server port.
 */
package com.obbetro.listener.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obbetro.collector.CollectorServer;
import com.obbetro.listener.tracker.events.*;

import java.util.*;
import java.util.concurrent.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MListenerTest {
    private CollectorServer server;
    private Activity activity;
    private MListener listener;
    /**
     * Filled from the callback and read with a timed poll, so the assertion waits for the callback
     * instead of racing it.
     */
    private final BlockingQueue<Object> sent = new LinkedBlockingQueue<>();

    @Before public void setUp() throws Exception {
        server = new CollectorServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        listener = listener(false, false);
    }

    @After public void tearDown() { listener.onDestroy(); server.stop(); }

    /**
     * Minimum visit and heartbeat times are set to 1 so that activity-tracking pings arrive within
     * the short waits of focusBlurAndScrollPings. The collector URL here has no scheme, while
     * userDB() adds http to the same port.
     */
    private MListener listener(boolean activityTracking, boolean location) {
        return new MListener.Builder(activity, "cust", "mkt").collectorUrl("127.0.0.1:" + server.port())
                .requestSecurity(false).appId("app1").enableActivityTracking(activityTracking)
                .enableLocationTracking(location).activityTrackingMinVisitTime(1).activityTrackingMinHeartBeatTime(1).setEventCompleteCallback(new MRequestCallback() {
                    public void onSuccess(Object result) { sent.add(result); }
                    public void onFailure(String message, Object result) { sent.add(message); }
                }).build();
    }

    private MUserDB.Builder userDB() { return new MUserDB.Builder(listener).userDBUrl("http://127.0.0.1:" + server.port()); }

    /**
     * Waits up to 10000 ms, then requires exactly n events, so an extra event fails the assertion
     * as surely as a missing one.
     */
    private List<Map<String, String>> await(int n) throws Exception {
        List<Map<String, String>> events = server.awaitEvents(n, 10000);
        assertEquals(n, events.size());
        return events;
    }

    /**
     * The title is derived from the URL, so pageView("a") sends url "a" with title "T a".
     */
    private void pageView(String url) { listener.track(new MPageView.Builder().pageUrl(url).pageTitle("T " + url).build()); }

    /**
     * Builds a one-entry MapDef, used below for context maps and offers.
     */
    private static MUtil.MapDef map(String k, Object v) { MUtil.MapDef m = new MUtil.MapDef(); m.put(k, v); return m; }

    @Test public void eventsArriveWithCommonFieldsAndContexts() throws Exception {
        // The two categories calls add up, and the cx assertion below expects ["a","b","c"] under
        // "categories" rather than the "x" given to addCtxSection.
        listener.track(new MPageView.Builder().pageUrl("https://news.example/a").pageTitle("A")
                .context(map("section", "sport")).author(new String[]{"A", "B"}).addCtxSection("categories", "x")
                .categories(List.of("a", "b")).categories(List.of("c")).build());
        listener.track(new MActionEvent.Builder().type("click").action("subscribe").offers(List.of(map("id", "o1"))).addOffer(map("id", "o2")).build());
        listener.track(new MUnstructured.Builder().unstructuredName("ad").eaid("42").build());
        listener.track(new MPagePing.Builder().type("scroll").build().build());
        List<Map<String, String>> ev = await(4);
        // Only the first callback is taken: it carries the page view's MPayload. Later callbacks
        // stay queued.
        assertEquals("pv", ((MPayload) sent.poll(5, TimeUnit.SECONDS)).get("e")); // the event complete callback

        String[] types = {"pv", "ev", "ue", "pp"};
        for (int i = 0; i < 4; i++) {
            Map<String, String> e = ev.get(i);
            assertEquals(types[i], e.get("e"));
            // Six common fields are joined with "|" so a single assertion covers them; vid 1 marks
            // the first visit.
            assertEquals("cust|mkt|app1|andr-1.0.12|" + listener.getDuid() + "|1", e.get("cid") + "|" + e.get("mrk") + "|"
                    + e.get("aid") + "|" + e.get("tv") + "|" + e.get("duid") + "|" + e.get("vid"));
            // Every event repeats the first event's tofa and pid, and both are checked to be
            // non-null after the loop.
            assertEquals(ev.get(0).get("tofa"), e.get("tofa"));
            assertEquals(ev.get(0).get("pid"), e.get("pid"));
            assertEquals("https://news.example/a", e.get("url")); // carried over from the page view
            assertEquals("android", CollectorServer.decode(e.get("mx")).get("os"));
            // No mlx, because setUp builds the listener with location tracking off.
            assertNull(e.get("mlx"));
        }
        assertNotNull(ev.get(0).get("tofa"));
        assertNotNull(ev.get(0).get("pid"));
        JSONObject cx = CollectorServer.decode(ev.get(0).get("cx"));
        assertEquals("sport|[\"a\",\"b\",\"c\"]|A|B", cx.get("section") + "|" + cx.get("categories") + "|" + ev.get(0).get("auth"));
        JSONObject action = CollectorServer.decode(ev.get(1).get("cx")).getJSONObject("action");
        assertEquals("subscribe", action.get("action"));
        // Offers from offers() and addOffer() are both kept, in the order given.
        assertEquals("[{\"id\":\"o1\"},{\"id\":\"o2\"}]", action.getJSONArray("offers").toString());
        JSONObject ue = CollectorServer.decode(ev.get(2).get("ue_px"));
        assertEquals("ad|42|m", ue.get("ue_na") + "|" + ue.get("eaid") + "|" + ue.get("eenv"));
        assertEquals("scroll", ev.get(3).get("pp_ev"));
    }

    @Test public void visitCountGrowsAfterIntervalAndTofaStays() throws Exception {
        pageView("a");
        pageView("b");
        // Two page views in a row fall in the same visit, so the second still carries vid 1.
        assertEquals("1", await(2).get(1).get("vid"));
        // as if the last event and the first arrival were long ago
        listener.getTracker().getPrefsEditor().putLong("lastVisitTime", System.currentTimeMillis() - 31 * 60 * 1000)
                .putString("tofa", "1700000000").commit();
        // lastVisitTime was set back 31 minutes, so this page view opens a new visit: c and d both
        // get vid 2. The stored tofa is sent as written instead of being replaced.
        pageView("c");
        pageView("d");
        // The count includes the two earlier events, since the server keeps everything it
        // received.
        List<Map<String, String>> ev = await(4);
        assertEquals("2|2|1700000000", ev.get(2).get("vid") + "|" + ev.get(3).get("vid") + "|" + ev.get(3).get("tofa"));
    }

    @Test public void setDuidAndSetUserPersist() throws Exception {
        // Building the MUserDB applies setDuid and setUser to the listener it came from.
        userDB().setDuid("d-1").setUser("u-1").build();
        pageView("a");
        listener = listener(false, false); // a new listener reads them back
        pageView("b");
        // Both events, from the old listener and from the rebuilt one, carry d-1 and u-1, so the
        // values outlive the listener that set them.
        for (Map<String, String> e : await(2)) assertEquals("d-1|u-1", e.get("duid") + "|" + e.get("uid"));
    }

    @Test public void locationWhenEnabledAndPermitted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(45.5);
        loc.setLongitude(9.2);
        loc.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        // The listener is rebuilt with location on only after the permission is granted and the
        // last known GPS fix is seeded.
        listener = listener(false, true);
        pageView("a");
        JSONObject mlx = CollectorServer.decode(await(1).get(0).get("mlx"));
        // A delta of 0 means the fix's coordinates must arrive exactly.
        assertEquals(45.5, mlx.getDouble("lat"), 0);
        assertEquals(9.2, mlx.getDouble("lon"), 0);
    }

    @Test public void focusBlurAndScrollPings() throws Exception {
        ScrollView scroll = new ScrollView(activity);
        TextView text = new TextView(activity);
        // A 5000-tall child gives the ScrollView room to scroll to 800.
        text.setHeight(5000);
        scroll.addView(text);
        activity.setContentView(scroll);
        listener = listener(true, false);
        long start = System.currentTimeMillis();
        // The first onResume yields no ping. The pause and the second resume yield blur and then
        // focus, the only two events awaited.
        listener.onResume();
        listener.onPause();
        listener.onResume();
        assertEquals("blur|focus", await(2).get(0).get("pp_ev") + "|" + server.events().get(1).get("pp_ev"));
        scroll.scrollTo(0, 800);
        // Robolectric draws no frame, and the frame is what reports scrolls to the tree observer
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // The third event is the scroll ping, whose pp_ev begins with scroll_.
        assertTrue(await(3).get(2).get("pp_ev").startsWith("scroll_"));
        assertTrue(System.currentTimeMillis() - start >= 1000); // not before the minimum visit time
        Thread.sleep(1500);
        // Another 1500 ms with no scrolling adds no event, so the count stays at 3.
        assertEquals(3, server.events().size()); // no scroll, no ping
    }

    @Test public void userDBFetchesFromMinPageViewsUntilNextUpdate() throws Exception {
        MUserDB userDB = userDB().minPageViews(2).build();
        // Three plain page views come before the one that carries the UserDB.
        for (int i = 0; i < 3; i++) pageView("p" + i);
        listener.track(new MPageView.Builder().pageUrl("p3").userDB(userDB).build()); // 1st page view: cache only
        await(4);
        // With minPageViews at 2, the first UserDB page view makes no request.
        assertTrue(server.userDBRequests().isEmpty());
        userDB.getUserDBData(); // 2nd: fetch, then the UserDB event
        Map<String, String> ud = await(5).get(4);
        assertEquals("ud|" + listener.getDuid(), ud.get("e") + "|" + ud.get("duid"));
        assertEquals(listener.getDuid(), server.userDBRequests().get(0).get("duid"));
        JSONObject sent = CollectorServer.decode(ud.get("cx")).getJSONObject("userDB");
        // pageViews counts all four page views tracked so far.
        assertEquals(4, sent.getInt("pageViews"));
        assertTrue(sent.getLong("nextUpdateTS") > System.currentTimeMillis());
        List segments = listener.getUserDBSegments();
        // Segments come from the server's UserDB response, kept by the listener; the second has id
        // reader.
        assertEquals(2, segments.size());
        assertEquals("reader", ((Map) segments.get(1)).get("id"));
        userDB.getUserDBData(); // before nextUpdateTS: cache only
        pageView("p4");
        await(6);
        // await(6) covered only p4, so the cache-only call sent no event and made no request.
        assertEquals(1, server.userDBRequests().size());
    }

    @Test public void userDBNoCacheAndErrors() throws Exception {
        // noCache makes each getUserDBData call reach the server, as the final count of 2 shows.
        MUserDB userDB = userDB().noCache(true).build();
        server.setUserDBStatus(500);
        userDB.getUserDBData();
        JSONObject sent = CollectorServer.decode(await(1).get(0).get("cx")).getJSONObject("userDB");
        // A 500 status is reported inside the UserDB event's err text rather than through an
        // exception.
        assertTrue(sent.getString("err").contains("http(500)"));
        assertFalse(sent.has("fromCache")); // the first request, on a new cache
        server.setUserDBStatus(200);
        // A 200 status with an empty body is still an error.
        server.setUserDBEmptyBody(true);
        userDB.getUserDBData();
        assertTrue(CollectorServer.decode(await(2).get(1).get("cx")).getJSONObject("userDB").getString("err").contains("empty body"));
        // The same error is also stored in the tracker's "UserDB" prefs map.
        assertTrue(listener.getTracker().loadPerfsMap("UserDB").get("err").toString().contains("empty body"));
        assertEquals(2, server.userDBRequests().size());
    }
}
