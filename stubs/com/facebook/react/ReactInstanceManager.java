// Stand-in for React Native's ReactInstanceManager (react-android isn't served here; its bridge is native code): builds the React context (modules, view managers, instance) on the main looper and follows the host's lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("rawtypes")
public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private final String jsBundleFile;
  private final List<ReactRootView> attachedRootViews = new CopyOnWriteArrayList<>();
  private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
  private volatile ReactContext currentReactContext;
  private volatile boolean hasStartedCreatingInitialContext;
  private volatile LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
  private volatile Activity currentActivity;

  public ReactInstanceManager(Application application, List<ReactPackage> packages, String jsBundleFile) {
    this.application = application;
    this.packages = new ArrayList<>(packages);
    this.jsBundleFile = jsBundleFile;
  }

  public String getJSBundleFile() {
    return jsBundleFile;
  }

  public void createReactContextInBackground() {
    if (hasStartedCreatingInitialContext) {
      throw new IllegalStateException("createReactContextInBackground should only be called once; use recreateReactContextInBackground");
    }
    recreateReactContextInBackground();
  }

  public void recreateReactContextInBackground() {
    hasStartedCreatingInitialContext = true;
    // Builds the whole context on the main thread and never reads jsBundleFile. React Native
    // instead creates the context on a background thread and runs the JS bundle from that file.
    UiThreadUtil.runOnUiThread(this::setupReactContext);
  }

  public boolean hasStartedCreatingInitialContext() {
    return hasStartedCreatingInitialContext;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    lifecycleState = LifecycleState.RESUMED;
    ReactContext context = currentReactContext;
    if (context != null) context.onHostResume(activity);
  }

  public void onHostPause(Activity activity) {
    // The activity argument is ignored here. React Native checks that it is the current activity
    // before pausing.
    lifecycleState = LifecycleState.BEFORE_RESUME;
    ReactContext context = currentReactContext;
    if (context != null) context.onHostPause();
  }

  public void onHostDestroy(Activity activity) {
    if (activity != currentActivity) return;
    lifecycleState = LifecycleState.BEFORE_CREATE;
    currentActivity = null;
    ReactContext context = currentReactContext;
    if (context != null) context.onHostDestroy();
  }

  public void onNewIntent(Intent intent) {
    ReactContext context = currentReactContext;
    if (context != null) context.onNewIntent(currentActivity, intent);
  }

  /** Runs the root view's app now if the context exists, else when it is made. */
  public void attachRootView(ReactRootView rootView) {
    if (!attachedRootViews.contains(rootView)) attachedRootViews.add(rootView);
    ReactContext context = currentReactContext;
    if (context != null) rootView.runApplication(context);
  }

  void detachRootView(ReactRootView rootView) {
    attachedRootViews.remove(rootView);
    rootView.removeAllViews();
  }

  void destroy() {
    ReactContext context = currentReactContext;
    currentReactContext = null;
    if (context != null) {
      context.onHostDestroy();
      context.getCatalystInstance().destroy();
    }
    for (ReactRootView rootView : attachedRootViews) rootView.removeAllViews();
    attachedRootViews.clear();
  }

  private void setupReactContext() {
    ReactContext old = currentReactContext;
    if (old != null) {
      old.onHostDestroy();
      old.getCatalystInstance().destroy();
      for (ReactRootView rootView : attachedRootViews) rootView.removeAllViews();
    }
    ReactApplicationContext context = new ReactApplicationContext(application);
    List<NativeModule> modules = new ArrayList<>();
    List<ViewManager> viewManagers = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      modules.addAll(reactPackage.createNativeModules(context));
      viewManagers.addAll(reactPackage.createViewManagers(context));
    }
    modules.add(new UIManagerModule(context, viewManagers));
    new CatalystInstance(context, modules);
    Activity activity = currentActivity;
    if (activity != null && lifecycleState != LifecycleState.BEFORE_CREATE) {
      context.onHostResume(activity);
      if (lifecycleState != LifecycleState.RESUMED) context.onHostPause();
    }
    currentReactContext = context;
    for (ReactRootView rootView : attachedRootViews) rootView.runApplication(context);
    for (ReactInstanceEventListener listener : listeners) listener.onReactContextInitialized(context);
  }
}
