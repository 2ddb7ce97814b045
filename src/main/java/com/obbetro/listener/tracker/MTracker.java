/*
 * Builds and sends one collector request per tracked event. track hands each event to MExecutor;
 * inside that task addEventPayload merges the event's fields with tracker identity, time, locale,
 * screen size, device data and values kept in the "MatherPrefs" SharedPreferences, then
 * requestBuilderGet turns the map into query parameters and sends a blocking OkHttp GET whose
 * status picks the callback. The fields pageId and lastPageViewPayload carry page context from the
 * latest "pv" event to later events. The prefs also hold the device id, first-seen time, visit
 * counter and any JSON maps saved through savePerfsMap.
 */
package com.obbetro.listener.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obbetro.listener.tracker.events.MEvent;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MTracker {

    private static final String PREFS_NAME = "MatherPrefs";
    private static final String TAG = MTracker.class.getSimpleName();

    /**
     * Keys copied from the latest page view into later non-page-view events that lack them.
     */
    private static final String[] BASE_PAYLOAD_VALUES = new String[]{"page", "url", "refr"};
    /**
     * Keys remembered across events: a value sent with an event is stored in prefs, and an event
     * without one gets the stored value.
     */
    private static final String[] PERSISTED_PAYLOAD_VALUES = new String[]{"uid", "metered"};
    /**
     * One client shared by every tracker; getHttpClient derives timeout variants from it.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    protected final String trackerVersion = "andr-1.0.12";

    protected final String collectorUrl;
    protected final MConstants.HttpMethod httpMethod;
    protected final String namespace;
    protected final String appId;
    protected final boolean base64Encoded;
    protected final int threadCount; // Default 1
    protected final MConstants.RequestSecurity requestSecurity;
    protected final Context appContext;
    protected final MLogger.LogLevel level;
    protected final MDevice device;
    protected final String devicePlatform; // Default 'mob'
    protected final String customerId;
    protected final String market;
    /**
     * Milliseconds; a gap of at least this long between two events starts a new visit.
     */
    protected final long lastVisitInterval;
    protected final MRequestCallback requestCallback;
    private final SharedPreferences prefs;

    /**
     * Empty until the first "pv" event, so events sent before any page view carry an empty "pid".
     */
    private String pageId = "";
    /**
     * Snapshot of the full request built for the latest "pv" event.
     */
    private MPayload lastPageViewPayload = null;

    public MTracker(Builder builder) {
        this.collectorUrl = builder.collectorUrl;
        this.httpMethod = builder.httpMethod;
        this.appId = builder.appId;
        this.appContext = builder.appContext;
        this.customerId = builder.customerId;
        this.market = builder.market;
        this.base64Encoded = builder.base64Encoded;
        this.requestSecurity = builder.requestSecurity;
        this.namespace = builder.namespace;
        this.device = builder.device;
        this.devicePlatform = builder.devicePlatform;
        this.level = builder.logLevel;
        // Clamp, e.g. threadCount(0) or threadCount(-2) becomes 1.
        this.threadCount = (builder.threadCount >= 1) ? builder.threadCount : 1;
        // The default 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms.
        this.lastVisitInterval = builder.lastVisitIntervalMins * 60 * 1000; // Minutes to milliseconds
        this.requestCallback = builder.requestCallback;

        // Passes the clamped count to MExecutor, which runs the tasks queued by track.
        MExecutor.setThreadCount(this.threadCount);
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // MLogger keeps its level in a static field, so each new tracker resets logging for the
        // whole process.
        MLogger.updateLogLevel(builder.logLevel);
        MLogger.v(TAG, "MTracker created successfully.");
    }

    /**
     * Sends the payload as a blocking GET and returns the HTTP status code, or -1 when OkHttp
     * throws an IOException such as a connection failure or timeout. It runs inside the task
     * queued by track.
     */
    private int requestBuilderGet(MPayload payload) {
        // Any security setting other than HTTP gives an https URL; the scheme is prefixed here, so
        // collectorUrl must hold only host and optional path.
        Uri.Builder builder = (requestSecurity == MConstants.RequestSecurity.HTTP) ? Uri.parse("http://"+collectorUrl).buildUpon() : Uri.parse("https://"+collectorUrl).buildUpon();

        // Only the GET method adds the "i" path segment; the request below is sent as a GET either
        // way.
        if (httpMethod == MConstants.HttpMethod.GET)
            builder.appendPath("i");

        // Build request payload
        HashMap<String, Object> payloadMap = payload.getMap();
        // Every payload entry becomes a query parameter; each value must be a String, since it is
        // cast before being appended.
        for (String key : payloadMap.keySet()) {
            builder.appendQueryParameter(key, (String) payloadMap.get(key));
        }

        Uri requestUrl = builder.build();

        Request request = new Request.Builder()
                .url(requestUrl.toString())
                .get()
                .build();

        Response response = null;
        try {
            MLogger.d(TAG, "Sending request: %s", request.url());
            // 1500 ms bounds both connecting and reading, so a slow collector yields -1 after
            // about 1.5 s per phase.
            response = getHttpClient(1500).newCall(request).execute();
            // Any status is returned as-is; addEventPayload decides what counts as success.
            return response.code();
        } catch (IOException e) {
            MLogger.e(TAG, "Request send failed: %s", e.toString());
            return -1;
        } finally {
            // Closing releases the connection; response stays null when execute threw.
            if (response != null) {
                response.close();
            }
        }
    }

    private Map<String, Object> getPayloadMap(MPayload payload) {
        return payload.getMap();
    }

    /**
     * Builds the full request for one event, sends it and reports the result. If any step throws,
     * the exception is printed, the payload is returned with whatever fields were added so far and
     * no callback runs.
     */
    private MPayload addEventPayload(MPayload eventPayload) {
        MPayload mPayload = new MPayload();

        try {
            // One timestamp serves as "dtm" and as the clock for visit counting below.
            Long dtm = System.currentTimeMillis();

            // Event fields go in first; the tracker's own fields follow.
            mPayload.addMap(getPayloadMap(eventPayload));
            mPayload.add("cid", this.customerId);
            mPayload.add("mrk", this.market);
            mPayload.add("p", this.devicePlatform);
            mPayload.add("aid", this.appId);
            mPayload.add("tna", this.namespace);
            mPayload.add("tv", this.trackerVersion);
            mPayload.add("tid", MUtil.getEventId());
            mPayload.add("dtm", dtm.toString());
            mPayload.add("tz", TimeZone.getDefault().getID());
            // A locale such as "en_US" is sent as "en-US".
            mPayload.add("lang", Locale.getDefault().toString().replaceAll("_", "-"));
            mPayload.add("cs", Charset.defaultCharset().displayName());
            mPayload.add("f_java", "1");

            // A page view gets a fresh page id; any other event keeps the current one and borrows
            // page, url and refr from the last page view.
            if ("pv".equals(eventPayload.get("e"))) {
                this.pageId = MUtil.getEventId();
            } else {
                if (this.lastPageViewPayload != null) {
                    for (String key : BASE_PAYLOAD_VALUES) {
                        String value = this.lastPageViewPayload.get(key, "");
                        // Only fills gaps: a non-empty value already on the event is kept.
                        if (!value.isEmpty() && mPayload.get(key, "").isEmpty()) {
                            mPayload.add(key, value);
                        }
                    }
                }
            }
            mPayload.add("pid", this.pageId);

            // Viewport is height by width in pixels, e.g. a portrait screen 2340 by 1080 gives
            // "2340x1080".
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) this.appContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            mPayload.add("vp", Integer.toString(displayMetrics.heightPixels) + "x" + Integer.toString(displayMetrics.widthPixels));

            // Persist duid
            mPayload.add("duid", this.getDuid());

            // Persist tofa
            SharedPreferences.Editor editor = this.getPrefsEditor();
            // getDuid above may just have written tofa on a first run; apply updates the in-memory
            // prefs at once, so this read sees that value and tofa is not reset here.
            String tofaValue = this.prefs.getString("tofa", "");
            // The first-seen time is written once and reused on every later event.
            if (tofaValue.isEmpty()) {
                tofaValue = MUtil.getUnixTimestamp();
                editor.putString("tofa", tofaValue);
            }
            mPayload.add("tofa", tofaValue);

            // Persist other payload values
            for (String key : PERSISTED_PAYLOAD_VALUES) {
                // Example: an event carrying uid "u1" stores it; a later event with no uid is sent
                // with "u1" from prefs.
                String value = mPayload.get(key, "");
                if (value.isEmpty()) {
                    String cachedValue = this.prefs.getString(key, "");
                    if (!cachedValue.isEmpty()) {
                        mPayload.add(key, cachedValue);
                    }
                } else {
                    editor.putString(key, value);
                }
            }
            // Both default to 0, so the very first event counts as visit 1 because dtm minus 0 far
            // exceeds the 30-minute default.
            Long lastVisitTime = this.prefs.getLong("lastVisitTime", 0);
            Long visitCount = this.prefs.getLong("visitCount", 0);
            // With the default 1,800,000 ms, events 10 minutes apart share a vid and a 31-minute
            // gap raises it by one. Every event refreshes lastVisitTime, so the gap is measured
            // from the previous event, not from the visit's start.
            if ((dtm - lastVisitTime) >= this.lastVisitInterval) {
                visitCount += 1;
                editor.putLong("visitCount", visitCount);
            }
            editor.putLong("lastVisitTime", dtm);
            // A single apply saves tofa, persisted keys, visit count and visit time together.
            editor.apply();
            mPayload.add("vid", Long.toString(visitCount));

            mPayload.add("lang", Locale.getDefault().toString().replaceAll("_", "-"));

            if (this.device != null) {

                // Location and mobile data are added only when non-empty; base64Encoded and two
                // key names are passed through to MPayload.addMap.
                if (!this.device.getDeviceLocation().isEmpty()) {
                    mPayload.addMap(this.device.getDeviceLocation(), this.base64Encoded, "mlx", "mlo");
                }

                if (!this.device.getDeviceMobile().isEmpty()) {
                    mPayload.addMap(this.device.getDeviceMobile(), this.base64Encoded, "mx", "mo");
                }
            }

            MLogger.v(TAG, "Request ready for sending: %s", mPayload);

            // The snapshot is taken after every field is added and before sending, so it is kept
            // even when the request fails.
            if ("pv".equals(eventPayload.get("e"))) {
                this.lastPageViewPayload = new MPayload(mPayload);
            }

            // Success is a 2xx status; anything else, including -1 from a failed send, goes to
            // onFailure as e.g. "http(404)" or "http(-1)". With no callback set, the result is
            // dropped.
            int code = requestBuilderGet(mPayload);
            if (requestCallback != null) {
                if (code >= 200 && code < 300) {
                    requestCallback.onSuccess(mPayload);
                } else {
                    requestCallback.onFailure(String.format("http(%d)", code), mPayload);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return mPayload;
    }

    /**
     * A positive timeout gives a client derived from the shared one with that connect and read
     * timeout in milliseconds; zero or negative returns the shared client unchanged. Derived
     * OkHttp clients share the base client's connection pool.
     */
    public OkHttpClient getHttpClient(int requestTimeout) {
        if (requestTimeout > 0) {
            return httpClient.newBuilder()
                    .connectTimeout(requestTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(requestTimeout, TimeUnit.MILLISECONDS)
                    .build();
        }
        return httpClient;
    }

    // Send event
    public void track(final MEvent event, final String eventName) {
        // Returns at once; payload building, the network call and the callback all run inside this
        // queued task.
        MExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The event is read when the task runs, not when track is called.
                MPayload eventPayload = event.getPayload();
                addEventPayload(eventPayload);
                MLogger.v(TAG, "Tracking %s Event", eventName);
            }
        });
    }

    // Getters
    public MDevice getDevice() { return device; }
    public String getNamespace() { return namespace; }
    public String getAppId() { return appId; }
    public boolean getBase64Encoded() { return base64Encoded; }
    public String getPlatform() { return devicePlatform; }
    public MLogger.LogLevel getLogLevel() { return level; }
    public int getThreadCount() { return threadCount; }
    /**
     * Returns the stored snapshot object itself.
     */
    public MPayload getLastPageViewPayload() { return lastPageViewPayload; }
    public SharedPreferences getPrefs() { return prefs; }
    public SharedPreferences.Editor getPrefsEditor() { return prefs.edit(); }

    /**
     * Stores the map as one JSON string under key; a NullPointerException while converting is
     * printed and nothing is saved.
     */
    public void savePerfsMap(String key, Map<String, Object> map) {
        try {
            String jsonStr = new JSONObject(map).toString();
            SharedPreferences.Editor editor = this.getPrefsEditor();
            editor.putString(key, jsonStr);
            editor.apply();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the key is absent and when the stored text fails to parse;
     * MListener.getUserDBSegments treats either as no segments.
     */
    public Map<String, Object> loadPerfsMap(String key) {
        String jsonStr = this.prefs.getString(key, null);

        if (jsonStr == null) return null;

        try {
            return MUtil.toMap(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Creates the device id lazily: the first call stores a new MUtil.getEventId value, later
     * calls return the stored one.
     */
    public String getDuid() {
        String duid = this.prefs.getString("duid", "");
        if (duid.isEmpty()) {
            SharedPreferences.Editor editor = this.getPrefsEditor();
            duid = MUtil.getEventId();
            editor.putString("duid", duid);
            // Overwrites any existing tofa, so creating a device id also restarts the first-seen
            // time.
            editor.putString("tofa", MUtil.getUnixTimestamp());
            editor.apply();
        }
        return duid;
    }

    /**
     * Replaces the id without touching tofa; storing an empty string makes the next getDuid create
     * a fresh id and a new tofa.
     */
    public void setDuid(String duid) {
        this.getPrefsEditor().putString("duid", duid).apply();
    }

    /**
     * Empty string when no uid has been stored.
     */
    public String getUid() {
        return this.prefs.getString("uid", "");
    }

    public void setUid(String uid) {
        this.getPrefsEditor().putString("uid", uid).apply();
    }

    public String getTrackerVersion() { return this.trackerVersion; }

    /**
     * Defaults: HTTPS, base64 on, platform "mob", logging off, one thread, a 30-minute visit gap,
     * no device and no callback.
     */
    public static class Builder {
        protected final String collectorUrl;
        protected final MConstants.HttpMethod httpMethod;
        protected final String namespace;
        protected final String appId;
        protected final Context appContext;
        protected final String customerId;
        protected final String market;

        protected MConstants.RequestSecurity requestSecurity = MConstants.RequestSecurity.HTTPS;
        protected MDevice device = null;
        protected boolean base64Encoded = true;
        protected String devicePlatform = "mob";
        protected MLogger.LogLevel logLevel = MLogger.LogLevel.OFF;

        protected int threadCount = 1;
        /**
         * Converted to milliseconds by the MTracker constructor.
         */
        protected long lastVisitIntervalMins = 30L;
        /**
         * Null makes addEventPayload skip reporting results.
         */
        protected MRequestCallback requestCallback = null;

        public Builder(String collectorUrl, MConstants.HttpMethod httpMethod, String namespace, String appId, Context appContext, String customerId, String market) {
            this.collectorUrl = collectorUrl;
            this.httpMethod = httpMethod;
            this.namespace = namespace;
            this.appId = appId;
            this.appContext = appContext;
            this.customerId = customerId;
            this.market = market;
        }

        public Builder requestSecurity(MConstants.RequestSecurity requestSecurity) {
            this.requestSecurity = requestSecurity;
            return this;
        }

        public Builder device(MDevice device) {
            this.device = device;
            return this;
        }

        public Builder base64(Boolean base64) {
            this.base64Encoded = base64;
            return this;
        }

        public Builder platform(String platform) {
            this.devicePlatform = platform;
            return this;
        }

        public Builder level(MLogger.LogLevel level) {
            this.logLevel = level;
            return this;
        }

        public Builder threadCount(int threadCount) {
            this.threadCount = threadCount;
            return this;
        }

        public Builder lastVisitIntervalMins(long lastVisitIntervalMins) {
            this.lastVisitIntervalMins = lastVisitIntervalMins;
            return this;
        }

        public Builder requestCallback(MRequestCallback requestCallback) {
            this.requestCallback = requestCallback;
            return this;
        }

        public MTracker build() {
            return new MTracker(this);
        }

    }

}
