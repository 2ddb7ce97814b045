/*
 * Each TaHost owns one launched TaActivity and a cursor, seen, into the lines
 * CatalystInstance.received() records. exec and await move the cursor, so each call returns only
 * lines that are new since the last. Time advances only through step. Only one host is current:
 * starting another first clears the previous host's ReactNativeHost. Method calls go through the
 * catalyst instance's invoke and wait for its promise.
 */
package com.quadevia.tabridge.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.quadevia.push.CloudMessagingService;
import com.quadevia.tabridge.TaActivity;
import com.quadevia.tabridge.TaApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android and the JS side around the app under Robolectric: launches TaActivity in TaApplication and
 * runs the start's commands, one a line (see README). What the app hands to JS is printed by the
 * React Native stand-in (CatalystInstance.toJS); exec returns those lines.
 */
public class TaHost {
    /**
     * Bounds the wait for the React context at start and for a called method's promise. At STEP_MS
     * granularity that is up to 2000 steps.
     */
    private static final long CALL_TIMEOUT_MS = 20000;
    private static final long STEP_MS = 10;

    private final Application app;
    private ActivityController<TaActivity> controller;
    /**
     * A repeated tag updates the existing view instead of creating a second one.
     */
    private final Set<Integer> createdViews = new HashSet<>();
    /**
     * Lines printed by host commands, held until drain puts them ahead of the JS lines.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Index of the first received line not yet returned.
     */
    private int seen;
    private int startId = 1;
    private Bitmap frame;

    private static TaHost current;

    private TaHost(String extrasJson) {
        // Clearing drops the previous host's instance manager, so this host builds a fresh one
        // instead of reusing it.
        if (current != null) current.reactNativeHost().clear();
        current = this;
        app = RuntimeEnvironment.getApplication();
        setForeground(true);
        // Starting the cursor at the current size skips lines left by earlier hosts.
        seen = CatalystInstance.received().size();
        controller = launch(extrasJson);
        // The context is created in the background, so the host steps until it exists or the
        // timeout runs out. It may still be null after the loop.
        for (long t = 0; context() == null && t < CALL_TIMEOUT_MS; t += STEP_MS) step(STEP_MS);
        drain();
    }

    public static TaHost start(String extrasJson) {
        return new TaHost(extrasJson);
    }

    private ActivityController<TaActivity> launch(String extrasJson) {
        Intent intent = new Intent(app, TaActivity.class);
        if (extrasJson != null && !extrasJson.isEmpty()) intent.putExtras(toBundle(extrasJson));
        return Robolectric.buildActivity(TaActivity.class, intent).setup();
    }

    public TaActivity activity() {
        return controller.get();
    }

    private ReactNativeHost reactNativeHost() {
        return ((TaApplication) app).getReactNativeHost();
    }

    public ReactContext context() {
        return reactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /** Runs one command line; returns the lines it printed and those the app handed to JS meanwhile. */
    public List<String> exec(String line) throws Exception {
        // The first word is the command, and each command splits the rest again as it needs.
        // Spaces are therefore allowed only in the last field. For example, view 5 RCTPngView
        // {"a": 1} gives tag 5, class RCTPngView and the props {"a": 1}.
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        switch (w[0]) {
            case "view": view(rest.split("\\s+", 3)); break;
            case "layout": layout(rest.split("\\s+")); break;
            case "command": command(rest.split("\\s+", 3)); break;
            case "snap": snap(rest.split("\\s+")); break;
            // SINGLE_TOP with newIntent delivers the extras to the running activity's onNewIntent
            // instead of launching another.
            case "intent": controller.newIntent(new Intent(app, TaActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(toBundle(rest))); break;
            case "broadcast": broadcast(rest.split("\\s+", 2)); break;
            // push and token start CloudMessagingService with the Firebase messaging actions for a
            // message and a new token. The service itself runs in the next step.
            case "push": app.startService(new Intent("com.google.firebase.MESSAGING_EVENT")
                    .setClass(app, CloudMessagingService.class).putExtras(toBundle(rest))); break;
            case "token": app.startService(new Intent("com.google.firebase.messaging.NEW_TOKEN")
                    .setClass(app, CloudMessagingService.class).putExtra("token", rest)); break;
            case "background": setForeground(false); controller.pause(); break;
            case "foreground": setForeground(true); controller.resume(); break;
            case "wait": waitFor(null, Long.parseLong(rest)); break;
            // Tears the old activity down fully before launching a new one, with rest as its
            // extras JSON.
            case "relaunch": controller.pause().stop().destroy(); controller = launch(rest); break;
            case "notifications": for (StatusBarNotification s : notifications()) show(s); break;
            case "open": open(rest); break;
            // Any other word is a call written as Module.method, with rest as the JSON array of
            // arguments.
            default: call(w[0], rest);
        }
        step(STEP_MS);
        return drain();
    }

    /** Waits up to ms for a JS line starting with prefix; returns it, or null. */
    public String await(String prefix, long ms) {
        String hit = waitFor(prefix, ms);
        drain();
        return hit;
    }

    private String waitFor(String prefix, long ms) {
        // With a null prefix nothing can match, so the loop only lets ms pass. Each pass rescans
        // from seen, so lines not yet returned are searched again.
        for (long t = 0; t <= ms; t += STEP_MS) {
            List<String> all = CatalystInstance.received();
            for (int i = seen; prefix != null && i < all.size(); i++) {
                if (all.get(i).startsWith(prefix)) return all.get(i);
            }
            step(STEP_MS);
        }
        return null;
    }

    private List<String> drain() {
        List<String> all = CatalystInstance.received();
        // Host-printed lines come first, then JS lines in arrival order.
        List<String> out = new ArrayList<>(shown);
        shown.clear();
        out.addAll(all.subList(seen, all.size()));
        seen = all.size();
        return out;
    }

    /** Lets ms go by, for the background threads and the main looper alike, and runs the services the app started. */
    private void step(long ms) {
        try {
            // The real sleep gives background threads time to run; idling the looper only advances
            // the main thread.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) runService(service);
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // TaActivity is singleTask: a start while it runs comes to it as a new intent
            if (TaActivity.class.getName().equals(started.getComponent().getClassName())) controller.newIntent(started);
        }
        shadowOf(Looper.getMainLooper()).idle();
        drawFrame();
    }

    /** Draws the window when a view asked for it, as the display would (Robolectric draws no frames). */
    private void drawFrame() {
        View decor = controller.get().getWindow().getDecorView();
        // Nothing is drawn before the window has a size, or when no view is dirty.
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0 || !decor.isDirty()) return;
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(frame));
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, startId++);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void call(String target, String args) {
        int dot = target.indexOf('.');
        if (dot < 0) throw new IllegalArgumentException("unknown command " + target);
        ReadableArray array = args.isEmpty() ? Arguments.createArray() : (ReadableArray) Arguments.fromJson(args);
        PromiseImpl promise = context().getCatalystInstance()
                .invoke(target.substring(0, dot), target.substring(dot + 1), array);
        // A null promise means there is nothing to wait for. Otherwise the host steps until the
        // promise settles or the timeout passes, and a timeout does not fail the run.
        for (long t = 0; promise != null && !promise.isSettled() && t < CALL_TIMEOUT_MS; t += STEP_MS) step(STEP_MS);
    }

    private UIManagerModule uiManager() {
        return context().getNativeModule(UIManagerModule.class);
    }

    private ReactRootView rootView() {
        return (ReactRootView) ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
    }

    private void view(String[] a) {
        int tag = Integer.parseInt(a[0]);
        ReadableMap props = (ReadableMap) Arguments.fromJson(a.length > 2 ? a[2] : "{}");
        // The first use of a tag creates the view under the root view's tag. Later uses update its
        // props.
        if (createdViews.add(tag)) {
            uiManager().createView(tag, a[1], rootView().getRootViewTag(), props);
        } else {
            uiManager().updateView(tag, a[1], props);
        }
    }

    private void layout(String[] a) {
        // The first word is the view tag and the second its parent, where root means the root
        // view's tag. The four numbers after them go to updateLayout in order.
        int parent = "root".equals(a[1]) ? rootView().getRootViewTag() : Integer.parseInt(a[1]);
        uiManager().updateLayout(parent, Integer.parseInt(a[0]), Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                Integer.parseInt(a[4]), Integer.parseInt(a[5]));
    }

    private void command(String[] a) {
        ReadableArray args = (ReadableArray) Arguments.fromJson(a.length > 2 ? a[2] : "[]");
        uiManager().dispatchViewManagerCommand(Integer.parseInt(a[0]), Integer.parseInt(a[1]), args);
    }

    private void snap(String[] a) throws Exception {
        step(STEP_MS);
        View v = rootView().findViewById(Integer.parseInt(a[0]));
        if (v == null) throw new IllegalArgumentException("no view " + a[0]);
        // Each side is at least 1 because createBitmap rejects zero sizes, so a view that was
        // never laid out saves as a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(a[1])) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + a[1] + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private StatusBarNotification[] notifications() {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    private void show(StatusBarNotification s) {
        Notification n = s.getNotification();
        print("notification " + s.getId() + " " + n.getChannelId() + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Taps the notification the app posted for this message_id (under its hashCode): sends its content intent. */
    private void open(String messageId) throws PendingIntent.CanceledException {
        for (StatusBarNotification s : notifications()) {
            // Matches on the message id's String.hashCode, so two ids with equal hashes open
            // whichever notification is listed first.
            if (s.getId() == messageId.hashCode()) {
                s.getNotification().contentIntent.send();
                return;
            }
        }
        // A missing notification is reported as an output line, not an exception, so the script
        // goes on.
        print("error no notification " + messageId);
    }

    private void print(String line) {
        System.out.println(line);
        shown.add(line);
    }

    private void broadcast(String[] a) {
        app.sendBroadcast(new Intent(a[0]).putExtras(toBundle(a.length > 1 ? a[1] : "")));
    }

    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Reports this single process, with the chosen importance, to the shadow ActivityManager.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private static Bundle toBundle(String json) {
        // Null or empty text gives an empty Bundle; any other text must be a JSON object.
        return json == null || json.isEmpty() ? new Bundle() : Arguments.toBundle((ReadableMap) Arguments.fromJson(json));
    }
}
