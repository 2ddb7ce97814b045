// Stand-in for React Native's HeadlessJsTaskService (react-android isn't served here; its bridge is native code): a service that starts a JS task ("headless <taskKey> <json>"), making the React context first if needed.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {
  private static PowerManager.WakeLock wakeLock;

  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig config = getTaskConfig(intent);
    if (config != null) {
      startTask(config);
      return START_REDELIVER_INTENT;
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public static synchronized void acquireWakeLockNow(Context context) {
    if (wakeLock == null || !wakeLock.isHeld()) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getCanonicalName());
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
    }
  }

  protected void startTask(final HeadlessJsTaskConfig config) {
    acquireWakeLockNow(this);
    final ReactInstanceManager manager = getReactNativeHost().getReactInstanceManager();
    ReactContext context = manager.getCurrentReactContext();
    if (context != null) {
      invokeStartTask(context, config);
      return;
    }
    manager.addReactInstanceEventListener(new ReactInstanceEventListener() {
      @Override
      public void onReactContextInitialized(ReactContext reactContext) {
        invokeStartTask(reactContext, config);
        manager.removeReactInstanceEventListener(this);
      }
    });
    if (!manager.hasStartedCreatingInitialContext()) manager.createReactContextInBackground();
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) getApplication()).getReactNativeHost();
  }

  private void invokeStartTask(ReactContext context, HeadlessJsTaskConfig config) {
    if (context.getLifecycleState() == LifecycleState.RESUMED && !config.isAllowedInForeground()) {
      throw new IllegalStateException("Tried to start task " + config.getTaskKey() + " while in foreground, but this is not allowed.");
    }
    // Sends one line to the JS side and records no task. In React Native, HeadlessJsTaskContext
    // tracks each task, the service stops itself when they finish, and onDestroy releases the wake
    // lock. Here the wake lock taken above stays held.
    CatalystInstance.toJS("headless " + config.getTaskKey() + " " + Arguments.toJson(config.getData()));
  }
}
