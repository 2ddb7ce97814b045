package com.obbetro.listener.tracker;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.obbetro.listener.tracker.events.MEvent;
import com.obbetro.listener.tracker.events.MPagePing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wraps one MTracker per activity. It turns lifecycle callbacks into focus and blur pings and,
 * when activity tracking is on, sends periodic pings while the user scrolls.
 */
public class MListener {

    private static final String TAG = MListener.class.getSimpleName();

    protected String collectorUrl;
    protected MConstants.RequestSecurity requestSecurity;
    protected String appId;
    protected Activity activity;
    protected Context appContext;
    protected Boolean enableActivityTracking;
    protected Boolean scrollDetection;
    protected Integer activityTrackingMinVisitTime;
    protected Integer activityTrackingMinHeartBeatTime;
    protected Boolean enableLocationTracking;
    protected MRequestCallback eventCompleteCallback;
    protected MLogger.LogLevel logLevel;

    public String customerId;
    public String market;

    private View activityView;

    /**
     * Starts true, so the first onResume sends no focus ping. Only a change of state sends a ping.
     */
    private Boolean appActive = true;
    private Integer scrollCount = 0;

    // Track scrolling page percentage loosely
    // for determining interaction wrt pagePings
    private Integer scrollPercent = -1;
    /**
     * scrollPercent as seen by the last pagePing run. -1 means no value has been reported.
     */
    private Integer lastScrollPercent = -1;

    // Runs the recurring page pings
    private ScheduledThreadPoolExecutor scheduler;

    private MTracker tracker;

    /**
     * Create an instance of the Listener for an activity
     *
     * @param builder
     */
    public MListener(final Builder builder) {
        // Stored as given. The Boolean and Integer fields are unboxed later, so a builder setter
        // given null fails on first use.
        this.collectorUrl = builder.collectorUrl;
        this.requestSecurity = builder.requestSecurity;
        this.activity = builder.activity;
        this.appContext = builder.appContext;
        this.customerId = builder.customerId;
        this.market = builder.market;
        this.appId = builder.appId;
        this.enableActivityTracking = builder.enableActivityTracking;
        this.scrollDetection = builder.scrollDetection;
        this.activityTrackingMinVisitTime = builder.activityTrackingMinVisitTime;
        this.activityTrackingMinHeartBeatTime = builder.activityTrackingMinHeartBeatTime;
        this.enableLocationTracking = builder.enableLocationTracking;
        this.eventCompleteCallback = builder.eventCompleteCallback;
        this.logLevel = builder.logLevel;

        // create the device for this activity
        MDevice device = new MDevice(
                appContext,
                activity.getClass().getSimpleName(),
                enableLocationTracking
        );

        // build a tracker off our params
        this.tracker = new MTracker.Builder(this.collectorUrl, MConstants.HttpMethod.GET, "Mather", this.appId, this.appContext, customerId, market)
                .level(this.logLevel)
                .base64(true)
                .device(device)
                .threadCount(1)
                .requestSecurity(this.requestSecurity)
                .requestCallback(this.eventCompleteCallback)
                .build();
    }

    /**
     * Does nothing unless activity tracking is on, so focus and blur pings are also suppressed
     * when it is off.
     */
    private void sendPagePing(String type) {
        if (enableActivityTracking) {
            MEvent ev = new MPagePing
                    .Builder()
                    .type(type)
                    .scrollPercent(scrollPercent)
                    .build();

            tracker.track(ev, "Page Ping");
        }
    }

    /**
     * Runs on the scheduler thread and reschedules itself every activityTrackingMinHeartBeatTime
     * seconds until onDestroy. It pings only while active and only if scrolling happened or
     * scrollPercent changed since the last run. Example: three scroll callbacks give type
     * "scroll_3"; no scrolls but a percent change from 20 to 40 gives "scroll".
     */
    private void pagePing(final ScheduledThreadPoolExecutor scheduler) {
        if (appActive &&
                (scrollCount > 0 || (scrollPercent != -1 && scrollPercent != lastScrollPercent))) {
            sendPagePing("scroll" + ((scrollCount > 0) ? "_" + scrollCount.toString() : ""));
        }

        // Cleared even when no ping was sent. Scrolling done while idle is therefore not reported
        // on the next active run.
        scrollCount = 0;
        lastScrollPercent = scrollPercent;

        // The next run is scheduled whether or not a ping went out, so the heartbeat continues
        // while idle.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                pagePing(scheduler);
            }
        }, this.activityTrackingMinHeartBeatTime, TimeUnit.SECONDS);
    }

    /**
     * Start activity tracking
     */
    private void startActivityTracking() {
        // The scheduler == null check lets repeated onResume calls set up tracking at most once.
        // With scrollDetection off no scheduler is created and no periodic pings are sent.
        if (enableActivityTracking
                && scheduler == null
                && activity != null
                && scrollDetection) {

            ViewGroup contentView = activity.findViewById(android.R.id.content);

            // The first child of the content frame is observed. With no content set it is null,
            // tracking is skipped, and the next onResume retries because scheduler stays null.
            ViewGroup rootView = (ViewGroup) contentView.getChildAt(0);

            if (rootView != null) {
                // we need to track scrolling no matter what
                rootView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    // Every scroll callback adds one. pagePing reads the count and resets it.
                    @Override
                    public void onScrollChanged() {
                        // modify scrollCount
                        // this serves as an activity check
                        scrollCount++;
                    }
                });


                // One thread, so runs never overlap. The first ping waits
                // activityTrackingMinVisitTime, later ones the heartbeat. With defaults: first
                // check at 30 s, then every 10 s.
                scheduler = new ScheduledThreadPoolExecutor(1);
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        pagePing(scheduler);
                    }
                }, this.activityTrackingMinVisitTime, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Set app to be active
     */
    public MListener setAppActive() {
        // Only a transition from idle sends "focus". Repeated calls do nothing.
        if (appActive != true) {
            appActive = true;
            sendPagePing("focus");
        }

        return this;
    }

    /**
     * Set app to be idle
     */
    public MListener setAppIdle() {
        // Only a transition to idle sends "blur", so onPause followed by onStop yields a single
        // blur.
        if (appActive != false) {
            appActive = false;
            sendPagePing("blur");
        }

        return this;
    }

    /**
     * Trigger an idle ping
     */
    public void onPause() {
        setAppIdle();
    }

    /**
     * Trigger an idle ping
     */
    public void onStop() {
        setAppIdle();
    }

    /**
     * Fire focus ping to denote activity focus
     */
    public void onResume() {
        startActivityTracking();
        setAppActive();

    }

    /**
     * Stop pagePing
     */
    public void onDestroy() {
        // Cancels the self-rescheduling ping. Tracking cannot restart afterwards, because
        // startActivityTracking requires scheduler to be null.
        if (this.scheduler != null) {
            this.scheduler.shutdownNow();
            activityView = null;
        }

    }

    /**
     * Set scrollPercent
     */
    public MListener setScrollPercent(Integer scrollPercent) {
        // Sent with every page ping and compared on the next pagePing run. -1 means unknown.
        this.scrollPercent = scrollPercent;
        return this;
    }

    /**
     * Return any known raw dbs from
     * user
     */
    public List getUserDBSegments() {
        // Never returns null. The list is empty when "UserDB" is missing, unparsable or has no
        // "segments" list, and entries that are not MapDef are dropped.
        MUtil.MapDef userDB = (MUtil.MapDef) this.tracker.loadPerfsMap("UserDB");
        List<MUtil.MapDef> dbSegments = new ArrayList<>();

        if (userDB != null) {
            Object segList = userDB.get("segments");

            if (segList != null && segList instanceof List) {

                for (Object o : (List) segList) {
                    if (o instanceof MUtil.MapDef) {
                        dbSegments.add((MUtil.MapDef) o);
                    }
                }
            }
        }

        return dbSegments;
    }

    /**
     * Track an event
     */
    public void track(MEvent event) {
        // The send is queued and runs later; the scroll bookkeeping below runs immediately.
        tracker.track(event, event.getClass().getSimpleName());

        // track latest scrollPercent so we may analyse later
        // this is to detect changes in scroll interaction
        Integer eventScrollPercent = event.getScrollPercent();
        // -1 means the event carries no scroll position. A page view ("pv") without one starts a
        // fresh page, so both compare values reset and no stale change triggers a ping.
        if (eventScrollPercent == -1) {
            if ("pv".equals(event.getEvent())) {
                // reset comparing vars
                this.scrollPercent = -1;
                this.lastScrollPercent = -1;
            }
        } else {
            // Only scrollPercent moves, so the next pagePing sees a difference from
            // lastScrollPercent and pings.
            this.scrollPercent = eventScrollPercent;
        }


        MUserDB userDB = event.getUserDB();

        if (userDB != null) {
            userDB.getUserDBData();
        }
    }

    /**
     * Get tracker instance
     */
    public MTracker getTracker() {
        return this.tracker;
    }

    /**
     * Get device uid
     */
    public String getDuid() {
        return this.tracker.getDuid();
    }

    /**
     * Set device uid
     */
    public void setDuid(String duid) {
        this.tracker.setDuid(duid);
    }


    /**
     * Only activity, customerId and market are required. Activity tracking is off by default, so
     * no page pings are sent unless it is enabled.
     */
    public static class Builder {

        protected final Activity activity;
        protected final Context appContext;
        protected final String customerId;
        protected final String market;
        protected String collectorUrl = "www.i.obbetro.com";
        protected MConstants.RequestSecurity requestSecurity = MConstants.RequestSecurity.HTTPS;
        protected String appId = "v1";
        protected Boolean enableActivityTracking = false;
        protected Boolean scrollDetection = true;
        protected Integer activityTrackingMinVisitTime = 30; // seconds before the first page ping
        protected Integer activityTrackingMinHeartBeatTime = 10; // PP to PP minimum seconds
        protected Boolean enableLocationTracking = false;
        protected MRequestCallback eventCompleteCallback = defaultCallback();
        protected MLogger.LogLevel logLevel = MLogger.LogLevel.OFF;

        /**
         * Constructor. Pass in Activity as param
         *
         * @param activity
         * @param customerId
         * @param market
         */
        public Builder(Activity activity, String customerId, String market) {
            this.activity = activity;
            // The tracker and device get the application context, not the activity.
            this.appContext = activity.getApplicationContext();
            this.customerId = customerId;
            this.market = market;

        }

        /**
         * Collector URL for the receiving end of the tracking
         *
         * @param collectorUrl
         * @return builder
         */
        public Builder collectorUrl(String collectorUrl) {
            // null keeps the current host. The other setters store null as given.
            this.collectorUrl = (collectorUrl == null) ? this.collectorUrl : collectorUrl;

            return this;
        }

        /**
         * Secure HTTP request protocol
         *
         * @param requestSecurity
         * @return builder
         */
        public Builder requestSecurity(Boolean requestSecurity) {
            // Unboxed, so null throws NullPointerException.
            this.requestSecurity = (requestSecurity) ? MConstants.RequestSecurity.HTTPS : MConstants.RequestSecurity.HTTP;

            return this;
        }

        /**
         * Track the app id
         *
         * @param appId
         * @return builder
         */
        public Builder appId(String appId) {
            this.appId = appId;

            return this;
        }

        /**
         * Turn on activity tracking
         *
         * @param enableActivityTracking
         * @return builder
         */
        public Builder enableActivityTracking(Boolean enableActivityTracking) {
            this.enableActivityTracking = enableActivityTracking;

            return this;
        }

        /**
         * Set Page Minimum Visit Time
         * in Seconds
         *
         * @param activityTrackingMinVisitTime
         * @return builder
         */
        public Builder activityTrackingMinVisitTime(Integer activityTrackingMinVisitTime) {
            this.activityTrackingMinVisitTime = activityTrackingMinVisitTime;

            return this;
        }

        /**
         * Turn Scroll detection ON
         *
         * @param scrollDetection
         * @return builder
         */
        public Builder scrollDetection(Boolean scrollDetection) {
            this.scrollDetection = scrollDetection;

            return this;
        }

        /**
         * Set Page Ping minimum Heartbeat time
         * in Seconds
         *
         * @return builder
         */
        public Builder activityTrackingMinHeartBeatTime(Integer activityTrackingMinHeartBeatTime) {
            this.activityTrackingMinHeartBeatTime = activityTrackingMinHeartBeatTime;

            return this;
        }

        /**
         * Track location data in the device
         *
         * @param enableLocationTracking
         * @return builder
         */
        public Builder enableLocationTracking(Boolean enableLocationTracking) {
            this.enableLocationTracking = enableLocationTracking;

            return this;
        }

        /**
         * Set a callback method for events to be carried out
         * upon successful sending or failure of events
         *
         * @param eventCompleteCallback
         * @return builder
         */
        public Builder setEventCompleteCallback(MRequestCallback eventCompleteCallback) {
            // null keeps the no-op default, so the tracker always has a callback.
            if (eventCompleteCallback != null) {
                this.eventCompleteCallback = eventCompleteCallback;
            }

            return this;
        }

        /**
         * Set the desired log level based off the
         * provided LogLevel enum
         *
         * @param logLevel
         * @return builder
         */
        public Builder logLevel(MLogger.LogLevel logLevel) {
            this.logLevel = logLevel;

            return this;
        }

        /**
         * Build the new listener object with all of
         * your parameters from the builder
         *
         * @return listener
         */
        public MListener build() {
            return new MListener(this);
        }

        /**
         * Return a MRequestCallback interface based on defaults
         *
         * @return MRequestCallback
         */
        private MRequestCallback defaultCallback() {

            // Results are ignored unless the caller supplies its own callback.
            return new MRequestCallback() {
                public void onSuccess(Object result) {
                }

                public void onFailure(String message, Object result) {
                }
            };
        }
    }

}
