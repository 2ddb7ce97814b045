// Stand-in for React Native's ReactContext (react-android isn't served here; its bridge is native code): the context modules live in, with the host's lifecycle and the instance.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.common.LifecycleState;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<ActivityEventListener> activityEventListeners = new CopyOnWriteArraySet<>();
  private volatile CatalystInstance catalystInstance;
  private volatile LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
  private volatile WeakReference<Activity> currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  void initializeWithInstance(CatalystInstance instance) {
    this.catalystInstance = instance;
  }

  public CatalystInstance getCatalystInstance() {
    return catalystInstance;
  }

  public boolean hasActiveCatalystInstance() {
    CatalystInstance instance = getCatalystInstance();
    return instance != null && !instance.isDestroyed();
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    CatalystInstance instance = getCatalystInstance();
    if (instance == null) {
      throw new IllegalStateException("Tried to access a JS module before the React instance was fully set up");
    }
    return instance.getJSModule(jsInterface);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    CatalystInstance instance = getCatalystInstance();
    return instance == null ? null : instance.getNativeModule(nativeModuleInterface);
  }

  public LifecycleState getLifecycleState() {
    return lifecycleState;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public Activity getCurrentActivity() {
    WeakReference<Activity> ref = currentActivity;
    return ref == null ? null : ref.get();
  }

  /**
   * Only the activity and the state change here; React Native's ReactContext also calls
   * onHostResume on each registered LifecycleEventListener, and this stub has no way to register
   * one.
   */
  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
    lifecycleState = LifecycleState.RESUMED;
  }

  public void onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME;
  }

  public void onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE;
    currentActivity = null;
  }

  public void onNewIntent(Activity activity, Intent intent) {
    currentActivity = new WeakReference<>(activity);
    for (ActivityEventListener listener : activityEventListeners) listener.onNewIntent(intent);
  }
}
