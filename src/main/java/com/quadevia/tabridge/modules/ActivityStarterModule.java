/*
 * Exposes promise-based native calls to JavaScript under the name ActivityStarter, covering bundle
 * bookkeeping, host callbacks, device queries, asset copying and view tweaks on the UI thread. The
 * bundle name and the app version it belongs to live in the private SharedPreferences file
 * sp_main. saveBundleName writes them, the promise variant of getBundleName reads them back, and
 * the static getBundleName lets native code read them while clearing the name on a version
 * mismatch. Reload, action-mode state and initial props are delegated to a listener set through
 * setListener, which initializeGlobals needs to be set first. View-related calls queue blocks on
 * UIManagerModule so they act on resolved native views.
 */
package com.quadevia.tabridge.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.quadevia.tabridge.hacks.CustomNativeProps;
import com.quadevia.tabridge.hacks.CustomTouch;
import com.quadevia.tabridge.listeners.ActivityStarterModuleListener;
import com.quadevia.tabridge.utils.TaAssets;
import com.quadevia.tabridge.utils.TaFile;
import com.quadevia.tabridge.utils.TaUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

@ReactModule(name = "ActivityStarter")
public class ActivityStarterModule extends ReactContextBaseJavaModule {
  /**
   * Both getBundleName variants and saveBundleName must use this file name and the two keys below,
   * or they stop seeing each other's values.
   */
  private static final String SP_NAME = "sp_main";
  private static final String SP_BUNDLE_NAME = "bundle_name";
  private static final String SP_BUNDLE_APP_VERSION = "bundle_app_version";

  /**
   * Null until setListener runs; restartReactContext and isActionModeVisible check for null,
   * initializeGlobals requires it set.
   */
  private ActivityStarterModuleListener listener;

  public ActivityStarterModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  public void setListener(ActivityStarterModuleListener listener) {
    this.listener = listener;
  }

  /**
   * Both of these entry points always reject with a NullPointerException carrying a fixed message,
   * so JS callers must handle the rejection.
   */
  @ReactMethod
  public void startNewsmemory(ReadableMap info, final Promise promise) {
    promise.reject(new NullPointerException("NewsMemory was removed"));
  }

  @ReactMethod
  public void closeNativeNewsMemory(final Promise promise) {
    promise.reject(new NullPointerException("NewsMemory was removed"));
  }

  @ReactMethod
  public void initializeGlobals(Promise promise) {
    // Converts the host's init Bundle into a JS map through Arguments.fromBundle.
    Bundle data = listener.getInitProps();
    promise.resolve(Arguments.fromBundle(data));
  }

  @ReactMethod
  public void isKindle(Promise promise) {
    // A rejection here is the "not Kindle" answer rather than an error, with the module name as
    // the error code.
    if (TaUtils.isKindle()) {
      promise.resolve("Is kindle");
    } else {
      promise.reject(this.getName(), "Is not kindle");
    }
  }

  @ReactMethod
  public void saveBundleName(String bundleName, String bundleVersion, Promise promise) {
    try {
      SharedPreferences sp = this.getReactApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor spEditor = sp.edit();

      spEditor.putString(SP_BUNDLE_NAME, bundleName);
      spEditor.putString(SP_BUNDLE_APP_VERSION, bundleVersion);

      // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
      // the empty-map result comes back before the write is persisted.
      spEditor.apply();
      promise.resolve(Arguments.createMap());
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void getBundleName(Promise promise) {
    try {
      SharedPreferences sp = this.getReactApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
      // An unset name reads as the empty string default and then has to pass TaFile.exists. This
      // variant does not compare app versions, and any path that does not resolve ends in the "no
      // bundle available" rejection.
      String uuidName = sp.getString(SP_BUNDLE_NAME, "");
      String version = sp.getString(SP_BUNDLE_APP_VERSION, "");

      if (TaFile.exists(uuidName)) {
        WritableMap data = Arguments.createMap();
        data.putString("bundleName", uuidName);
        data.putString("bundleAppVersion", version);
        promise.resolve(data);
        return;
      }

    } catch (Exception e) {
      promise.reject(e);
      return;
    }
    promise.reject(new Exception("no bundle available"));
  }

  /*
   * metodo utilizzato per riavviare il reactContext.
   *
   */
  @ReactMethod
  public void restartReactContext(Promise promise) {
    try {
      // Rejects with a bare NullPointerException when no listener is set; an exception thrown by
      // onReload is also turned into a rejection.
      if (this.listener != null) {
        this.listener.onReload();
        promise.resolve(Arguments.createMap());
      } else {
        promise.reject(new NullPointerException());
      }
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  /*
   * Metodo per sapere se l'action mode è visibile.
   *
   */
  @ReactMethod
  public void isActionModeVisible(Promise promise) {
    try {
      WritableMap data = Arguments.createMap();
      // With no listener, JS gets {result: false} instead of a rejection.
      if (this.listener != null) {
        data.putBoolean("result", this.listener.isActionModeVisible());
      } else {
        data.putBoolean("result", false);
      }
      promise.resolve(data);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  /*
   * Metodo per prendere l'immagine da una risorsa e passarla come base64.
   *
   */
  @ReactMethod
  public void getBase64FromRes(String resName, Promise promise) {
    try {
      // getIdentifier returns 0 when no drawable is named resName. Decoding then fails and the
      // exception lands in the catch, which rejects the promise.
      int resId = this.getReactApplicationContext().getResources().getIdentifier(resName, "drawable",
          this.getReactApplicationContext().getPackageName());
      Bitmap bitmap = BitmapFactory.decodeResource(this.getReactApplicationContext().getResources(), resId);
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument 100 has no effect; NO_WRAP keeps the Base64 on a
      // single line.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
      byte[] byteArray = byteArrayOutputStream.toByteArray();
      String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
      Log.d("BASE64", encoded);
      promise.resolve(encoded);
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject(e);
    }
  }

  @ReactMethod
  public void assetsCopy(String assetPath, String destinationPath, Promise promise) {
    try {
      // For example, assetPath "www" with destinationPath "/data/app" checks "/data/app/www".
      // Whatever already exists there is left as is and the promise still resolves with "done".
      String dest = destinationPath + File.separator + assetPath;
      if (!TaFile.exists(dest)) {
        TaAssets.copyFileOrDir(this.getReactApplicationContext(), assetPath, destinationPath);
      }

      promise.resolve("done");
    } catch (Exception e) {
      // Deletes whatever the failed copy left behind, so a later call does not skip the copy
      // because the target path now exists.
      TaFile.deleteFolder(destinationPath + File.separator + assetPath);
      e.printStackTrace();
      promise.reject(e);
    }
  }

  /**
   * metodo utilizzato per prendere l'orientation dello schermo
   *
   */
  @ReactMethod
  public void isOrientationLocked(Promise promise) {
    try {
      WritableMap map = Arguments.createMap();
      // Auto-rotate off, or the setting missing (default 0), counts as locked. Orientation stays
      // PORTRAIT for every configuration value except landscape, including undefined.
      boolean isLocked = Settings.System.getInt(this.getReactApplicationContext().getContentResolver(),
          Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
      map.putBoolean("locked", isLocked);
      String orientation = "PORTRAIT";
      int currentOrientation = this.getReactApplicationContext().getResources().getConfiguration().orientation;
      if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        orientation = "LANDSCAPE";
      }

      map.putString("orientation", orientation);
      promise.resolve(map);
    } catch (Exception exception) {
      promise.reject(exception);
    }

  }

  @ReactMethod
  public void dispatchTap(int viewId, float x, float y, Promise promise) {
    try {
      // The tap runs as a UI block, so the view is resolved and touched on the UI thread; the
      // promise settles inside the block, not when this method returns.
      getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(nativeViewHierarchyManager -> {
        try {
          long downTime = SystemClock.uptimeMillis();
          long eventTime = SystemClock.uptimeMillis() + 50;
          // resolveView throws for an unknown tag, and the inner catch turns that into a
          // rejection.
          View v = nativeViewHierarchyManager.resolveView(viewId);
          // A tap is an ACTION_DOWN followed by an ACTION_UP at the same x,y, given in the view's
          // own coordinates because both events go straight to v. Event times are set 50 ms and
          // 150 ms past the current uptime.
          MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0);
          v.dispatchTouchEvent(downEvent);
          MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis() + 100, SystemClock.uptimeMillis() + 150, MotionEvent.ACTION_UP, x, y, 0);
          v.dispatchTouchEvent(upEvent);
          promise.resolve("dispatched");
        } catch (Exception e) {
          e.printStackTrace();
          promise.reject(e);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject(e);
    }
  }

  @ReactMethod
  public void setCustomNativeProps(ReadableMap config, Promise promise) {

    // getNativeModule may return null, so the block is queued only when UIManagerModule is
    // present; the promise goes to CustomNativeProps, leaving its settlement to that block.
    UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
    if (uiManager != null) {
      uiManager.addUIBlock(new CustomNativeProps(config, promise));
    } else {
      promise.reject(new Exception("UIManager is null"));
    }
  }

  @ReactMethod
  public void setCustomOnTouch(ReadableMap config, Promise promise) {

    // Same pattern as setCustomNativeProps, with the promise handed to CustomTouch.
    UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
    if (uiManager != null) {
      uiManager.addUIBlock(new CustomTouch(config, promise));
    } else {
      promise.reject(new Exception("UIManager is null"));
    }
  }

  /**
   * Static so native code can call it without a module instance. A non-null appVersion that
   * differs from the stored one, such as stored "2.0" against "2.1", clears only the name and
   * returns null; the stale version stays stored, so the mismatch repeats until saveBundleName
   * writes a new pair. A null appVersion skips the check.
   */
  public static String getBundleName(Context context, String appVersion) {
    SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    String uuidName = sp.getString(SP_BUNDLE_NAME, "");
    String version = sp.getString(SP_BUNDLE_APP_VERSION, "");

    if (appVersion != null && !appVersion.equals(version)) {
      SharedPreferences.Editor spEditor = sp.edit();
      spEditor.putString(SP_BUNDLE_NAME, "");
      spEditor.apply();
      return null;
    }

    if (TaFile.exists(uuidName)) {
      return uuidName;
    } else {
      return null;
    }
  }

  @Override
  public String getName() {
    // Must match the @ReactModule name; JS reaches the module as NativeModules.ActivityStarter.
    return "ActivityStarter";
  }
}
