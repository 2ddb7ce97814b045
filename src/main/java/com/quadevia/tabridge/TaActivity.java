/*
 * Hosts the React Native app in one activity. On create it applies a language from the launch
 * extras and attaches to the application's shared ReactInstanceManager. It then mounts the
 * TaBridge component with those extras as initial props and listens for three broadcast actions.
 * Lifecycle callbacks are forwarded to the instance manager and NativoReflection. The activity
 * also acts as ActivityStarterModule's listener for reloads, action-mode state and initial props.
 */
package com.quadevia.tabridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;

import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.quadevia.tabridge.broadcasts.NewsMemoryReceiver;
import com.quadevia.tabridge.hacks.NativoReflection;
import com.quadevia.tabridge.listeners.ActivityStarterModuleListener;
import com.quadevia.tabridge.modules.ActivityStarterModule;
import com.quadevia.tabridge.utils.TaLang;
import com.quadevia.tabridge.utils.TaReflection;

public class TaActivity extends Activity implements ActivityStarterModuleListener, ReactInstanceEventListener {

    private static final String MAIN_COMPONENT = "TaBridge";
    private static final String ROOT_VIEW_CLASS = "com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView";
    private static final String PROP_LANGUAGE = "language";

    private ReactInstanceManager instanceManager;
    private ReactRootView rootView;
    private NewsMemoryReceiver newsMemoryReceiver;
    private boolean actionModeVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInitProps returns an empty Bundle when there are no extras, so this yields null
        // rather than throwing.
        String language = getInitProps().getString(PROP_LANGUAGE);
        if (language != null) {
            TaLang.changeLang(this, language);
        }

        instanceManager = ((TaApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        instanceManager.addReactInstanceEventListener(this);
        // The listener only hears of contexts created from now on, so a context that already
        // exists is handled here directly.
        if (instanceManager.getCurrentReactContext() != null) {
            onReactContextInitialized(instanceManager.getCurrentReactContext());
        }

        // Tries the root view class named by ROOT_VIEW_CLASS first, falling back to a plain
        // ReactRootView when that returns null.
        rootView = TaReflection.initRootView(ROOT_VIEW_CLASS, this);
        if (rootView == null) {
            rootView = new ReactRootView(this);
        }
        // The launch extras become the JS component's initial props.
        rootView.startReactApplication(instanceManager, MAIN_COMPONENT, getInitProps());
        setContentView(rootView);

        newsMemoryReceiver = new NewsMemoryReceiver(instanceManager);
        IntentFilter filter = new IntentFilter();
        filter.addAction(NewsMemoryReceiver.BROADCAST_ON_NEW_INTENT);
        filter.addAction(NewsMemoryReceiver.BROADCAST_ON_KEY_PRESS_UP);
        filter.addAction(NewsMemoryReceiver.BROADCAST_ON_KEY_PRESS_DOWN);
        // From TIRAMISU on, registerReceiver takes an export flag. RECEIVER_EXPORTED lets
        // broadcasts from other apps reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(newsMemoryReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(newsMemoryReceiver, filter);
        }
    }

    @Override
    public void onReactContextInitialized(ReactContext context) {
        // getNativeModule gives null when the module is not registered. In that case the activity
        // receives no starter callbacks.
        ActivityStarterModule activityStarter = context.getNativeModule(ActivityStarterModule.class);
        if (activityStarter != null) {
            activityStarter.setListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        instanceManager.onHostResume(this);
        NativoReflection.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        instanceManager.onHostPause(this);
        NativoReflection.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; an activity that stays registered after
        // destruction leaks its receiver.
        unregisterReceiver(newsMemoryReceiver);
        rootView.unmountReactApplication();
        instanceManager.removeReactInstanceEventListener(this);
        instanceManager.onHostDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Hands the intent to the instance manager. getInitProps still reads the launch intent,
        // because setIntent is not called.
        instanceManager.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NativoReflection.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Records that an action mode is showing, which isActionModeVisible reports.
        actionModeVisible = true;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        actionModeVisible = false;
    }

    @Override
    public void onReload() {
        // runOnUiThread runs the recreate immediately when already on the UI thread, and otherwise
        // posts it there.
        runOnUiThread(() -> instanceManager.recreateReactContextInBackground());
    }

    @Override
    public boolean isActionModeVisible() {
        return actionModeVisible;
    }

    @Override
    public Bundle getInitProps() {
        // Callers never get null: missing extras give an empty Bundle.
        Bundle extras = getIntent().getExtras();
        return extras != null ? extras : new Bundle();
    }
}
