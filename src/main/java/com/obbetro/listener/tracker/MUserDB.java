/*
 * Fetches per-user data from a remote endpoint, keeps it in tracker preferences under "UserDB",
 * and reports each fetched or failed result through the listener as an MUserDBEvent. The Builder
 * collects settings, and the constructor takes the tracker from the listener and creates the
 * static HTTP client once. getUserDBData loads or creates the cache and counts the page view. It
 * then either runs a background POST or serves the cache. Successful responses are merged into the
 * cache and get a new nextUpdateTS; failures store an "err" text, and both paths end in
 * userDBComplete, which saves the map.
 */
package com.obbetro.listener.tracker;

import android.content.SharedPreferences;

import com.obbetro.listener.tracker.events.MUserDBEvent;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MUserDB {
    private static final String TAG = MUserDB.class.getSimpleName();

    private static OkHttpClient httpClient;
    private MTracker tracker;
    private MListener listener;
    private MUtil.MapDef userDBDataDefault;
    private int minPageViews;
    private int timeoutMs;
    private Boolean noCache;
    private String userDBUrl;

    /**
     * Returns "" for a missing key, so callers test isEmpty() rather than null.
     */
    private String getMapString(MUtil.MapDef map, String key) {
        Object val = map.get(key);
        return val != null ? val.toString() : "";
    }

    /**
     * Parses the value's string form, so both Integer 5 and "5" give 5; a missing key gives 0, and
     * an unparsable value such as "abc" is logged and also gives 0.
     */
    private int getMapInt(MUtil.MapDef map, String key) {
        int n = 0;
        Object val = map.get(key);
        if (val != null) {
            try {
                n = Integer.parseInt(val.toString());
            } catch (NumberFormatException e) {
                MLogger.e(TAG, "Invalid Integer value: %s: %s", key, val.toString());
            }
        }
        return n;
    }

    /**
     * Same as getMapInt but for long values such as the millisecond nextUpdateTS; missing or
     * unparsable values give 0.
     */
    private long getMapLong(MUtil.MapDef map, String key) {
        long n = 0;
        Object val = map.get(key);
        if (val != null) {
            try {
                n = Long.parseLong(val.toString());
            } catch (NumberFormatException e) {
                MLogger.e(TAG, "Invalid Long value: %s: %s", key, val.toString());
            }
        }
        return n;
    }

    /**
     * The listener must be set first because the tracker is taken from it, so Builder must be
     * given a non-null listener.
     */
    public MUserDB(Builder builder) {
        listener = builder.listener;
        tracker = listener.getTracker();

        minPageViews = builder.minPageViews;
        timeoutMs = builder.timeoutMs;
        noCache = builder.noCache;
        userDBUrl = builder.userDBUrl;

        // httpClient is static and shared by all instances, so only the timeoutMs of the instance
        // that finds it null takes effect.
        if (httpClient == null) {
            httpClient = tracker.getHttpClient(timeoutMs);
        }

        // duid and uid are applied only when the Builder set them; otherwise the values already
        // held by the listener and tracker stay.
        if (builder.duid != null) {
            listener.setDuid(builder.duid);
        }
        if (builder.uid != null) {
            tracker.setUid(builder.uid);
        }
    }

    /**
     * pageViews starts at 1 because creating the cache counts the current view, and nextUpdateTS 0
     * means no wait is pending once the page-view threshold is reached; the defaults are saved at
     * once.
     */
    public MUtil.MapDef createUserDBCache() {
        MUtil.MapDef userDBCache = new MUtil.MapDef() {{
            put("segments", new ArrayList<>());
            put("meterData", new MUtil.MapDef() {{
                put("meterCount", "0");
                put("meterThreshold", "0");
            }});
            put("pageViews", 1);
            put("updateTS", 0l);
            put("nextUpdate", 0);
            put("nextUpdateTS", 0l);
            put("fromCache", true);
            put("userDBFetch", false);
        }};
        tracker.savePerfsMap("UserDB", userDBCache);

        return userDBCache;
    }

    /**
     * An existing cache drops the per-run flags and any old error, then counts this view, for
     * example 3 becomes 4. The increment is only written back later by userDBComplete, and a newly
     * created cache is not incremented.
     */
    private MUtil.MapDef getUserDBCache() {
        tracker.getPrefs();
        MUtil.MapDef userDBCache = (MUtil.MapDef)tracker.loadPerfsMap("UserDB");
        if (userDBCache == null)  {
            userDBCache = createUserDBCache();
        } else {
            // remove old fields
            userDBCache.remove("err");
            userDBCache.remove("fromCache");
            userDBCache.remove("userDBFetch");

            userDBCache.put("pageViews", getMapInt(userDBCache, "pageViews") + 1);
        }

        return userDBCache;
    }

    /**
     * fromCache is kept only on data served without a request, so a saved fetch result does not
     * carry a stale flag. The map is saved in both cases, but an event is tracked only for fetched
     * or failed requests.
     */
    private void userDBComplete(MUtil.MapDef userDBData, Boolean fromCache) {
        if (fromCache) {
            userDBData.put("fromCache", fromCache);
        } else {
            userDBData.remove("fromCache");
        }
        tracker.savePerfsMap("UserDB", userDBData);

        if (!fromCache) {
            // send UserDBEvent
            MUserDBEvent.Builder eventBuilder = new MUserDBEvent.Builder()
                    .addCtxSection("userDB", userDBData);

            MUserDBEvent event = eventBuilder.build();
            listener.track(event);
        }
    }

    /**
     * Defaults: a fetch needs at least 2 page views, requests time out after 10 seconds, and
     * caching is on.
     */
    public static class Builder {
        protected MListener listener;
        protected Integer minPageViews = 2;
        protected Integer timeoutMs = 10 * 1000;
        protected Boolean noCache = false;
        protected String userDBUrl = "https://userdb.example";
        protected String uid = null;
        protected String duid = null;

        public Builder(MListener listener) {
            this.listener = listener;
        }

        public Builder minPageViews(Integer n) {
            minPageViews = n;
            return this;
        }

        public Builder timeoutMs(Integer i) {
            timeoutMs = i;
            return this;
        }

        public Builder noCache(boolean noCache) {
            this.noCache = noCache;
            return this;
        }

        public Builder userDBUrl(String url) {
            userDBUrl = url;
            return this;
        }

        public Builder setUser(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setDuid(String duid) {
            this.duid = duid;
            return this;
        }

        public MUserDB build() {
            return new MUserDB(this);
        }
    }

    /**
     * The message is cut to its first 300 characters before being stored as "err". The data is
     * then completed as a non-cached result, so the error is saved and an event is sent;
     * nextUpdateTS is left unchanged.
     */
    private void postError(MUtil.MapDef userDBData, String error) {
        String s = String.format("UserDB request failed: %s", error);
        userDBData.put("err", s.substring(0, Math.min(300, s.length())));
        MLogger.d(TAG, "%s", s);

        // send UserDBEvent
        userDBComplete(userDBData, false);
    }

    public void getUserDBData() {
        MUtil.MapDef cachedData = getUserDBCache();
        long now = System.currentTimeMillis();
        long nextUpdateTS = getMapLong(cachedData, "nextUpdateTS");

        // && binds tighter than ||, so this reads noCache || (enough page views && update due).
        // With minPageViews 2, the first call creates a cache with pageViews 1 and serves it. The
        // second call reaches 2 with nextUpdateTS 0 and fetches.
        if (noCache || (getMapInt(cachedData, "pageViews") >= minPageViews) && (nextUpdateTS <= 0 || now >= nextUpdateTS)) {
            // The request runs on MExecutor instead of the calling thread. The Runnable updates
            // the cachedData map captured from this method, and that map is saved when the request
            // finishes.
            MExecutor.execute(new Runnable() {
                public void run() {
                    SharedPreferences prefs = tracker.getPrefs();
                    tracker.getPrefsEditor();
                    MUtil.MapDef requestData = new MUtil.MapDef();
                    requestData.put("customerId", listener.customerId);
                    requestData.put("market", listener.market);
                    requestData.put("duid", listener.getDuid());

                    // The uid is placed in the cache only for the request; it is removed again
                    // after a successful merge.
                    String uid = tracker.getUid();
                    if (!(uid == null || uid.isEmpty())) {
                        cachedData.put("uid", uid);
                        requestData.put("uid", uid);
                    }

                    // muid comes from an earlier server response and is sent back only when
                    // caching is enabled.
                    if (!noCache) {
                        String muid = getMapString(cachedData, "muid");
                        if (!muid.isEmpty()) {
                            requestData.put("muid", muid);
                        }
                    }

                    try {
                        // The "metered" preference holds "count|threshold". For "3|10", meterData
                        // becomes {meterCount 3, meterThreshold 10} and the request gets "3" and
                        // "10". A non-numeric part stops parsing, and the cached meterData is then
                        // left as it was.
                        String metered = prefs.getString("metered", "");
                        if (!metered.isEmpty()) {
                            String[] parts = metered.split("\\|");
                            MUtil.MapDef meteredData = new MUtil.MapDef();
                            meteredData.put("meterCount", Integer.valueOf(parts[0]));
                            requestData.put("meterCount", parts[0]);
                            if (parts.length > 1) {
                                meteredData.put("meterThreshold", Integer.valueOf(parts[1]));
                                requestData.put("meterThreshold", parts[1]);
                            }
                            cachedData.put("meterData", meteredData);
                        }
                    } catch (NumberFormatException e) { }

                    Response response = null;
                    String jsonRequest;
                    // If building the JSON throws NullPointerException, the task returns early:
                    // nothing is saved and no event is tracked.
                    try {
                        JSONObject json = new JSONObject(requestData);
                        jsonRequest = json.toString();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        Request request = new Request.Builder()
                                .url(userDBUrl + "/u/getuserdbdata")
                                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonRequest))
                                .build();
                        MLogger.d(TAG, "Sending UserDB request: %s (%s)", request.url(), jsonRequest);
                        // execute() is synchronous, which is why this runs on the executor thread.
                        response = httpClient.newCall(request).execute();

                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                String responseBody = body.string();
                                if (!responseBody.isEmpty()) {
                                    MUtil.MapDef responseData = MUtil.toMap(responseBody);
                                    String updateTS = getMapString(responseData, "updateTS");
                                    if (!updateTS.isEmpty()) {
                                        try {
                                            // A numeric updateTS string is stored as an Integer;
                                            // other values stay as the server sent them.
                                            responseData.put("updateTS", Integer.valueOf(updateTS));
                                        } catch (NumberFormatException e) { }
                                    }

                                    // update current cache
                                    cachedData.putAll(responseData);
                                    cachedData.remove("uid");

                                    // update some fields after complete update
                                    cachedData.put("pageViews", new Integer(Math.max(getMapInt(cachedData, "pageViews"), getMapInt(responseData, "pageViews"))));
                                    // nextUpdate is a millisecond interval from the response or
                                    // from earlier data. When it is missing it counts as 0, so
                                    // nextUpdateTS is "now" and the next due call fetches again.
                                    cachedData.put("nextUpdateTS", new Long(System.currentTimeMillis() + getMapInt(cachedData, "nextUpdate")));

                                    // send UserDBEvent
                                    userDBComplete(cachedData, false);

                                }
                                else {
                                    postError(cachedData, "Server returned empty body");
                                }
                            }
                            else {
                                postError(cachedData, "Server returned empty body");
                            }
                        }
                        else {
                            postError(cachedData, String.format("http(%d) %s", response.code(), response.message()));
                        }
                    } catch (IOException|JSONException e) {
                        MLogger.e(TAG, "UserDB Request failed: %s", e.toString());
                        postError(cachedData, e.toString());
                    } finally {
                        // Closing the response releases the connection on every path, including
                        // errors.
                        if (response != null) {
                            response.close();
                        }
                    }
                }
            });
        }
        else {
            // When no update is due, the cache is saved with fromCache set and no event is sent.
            userDBComplete(cachedData, true);
        }
    }
}
