/*
 * Helpers shared by the push code: emitting device events to JavaScript, judging whether the app
 * is in front and React has resumed, and shaping exceptions into the userInfo map used when
 * rejecting promises.
 */
package com.quadevia.push.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

public class Utils {

    private static final String TAG = "PushUtils";

    public static void sendEvent(final ReactContext reactContext,
                                 final String eventName,
                                 @Nullable Object params) {
        // A null context only logs, so the event is lost. params may be null, a string or a
        // WritableMap.
        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } else {
            Log.d(TAG, "Missing context - cannot send event!");
        }
    }

    public static boolean isAppInForeground(@NonNull Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();

        if (processInfos == null) {
            return false;
        }

        String packageName = context.getPackageName();

        // Returns true only when a foreground-importance process has the package name as its
        // process name and, for a ReactContext, its lifecycle is RESUMED. A missing
        // ActivityManager or process list counts as background.
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(packageName)) {
                // app in foreground
                // check if react has resumed
                try {
                    // A plain Context that is not a ReactContext cannot report React state, so
                    // being in the foreground is enough to return true.
                    ReactContext reactContext = (ReactContext) context;
                    return reactContext.getLifecycleState() == LifecycleState.RESUMED;
                } catch (ClassCastException e) {
                    //if we can't cast then it's not a full react bridge context
                    return true;
                }
            }
        }

        return false;
    }

    public static WritableMap getExceptionMap(Exception ex) {
        WritableMap userInfo = Arguments.createMap();
        String message = ex.getMessage();
        // code and nativeErrorCode are fixed to unknown. The message may be null when the
        // exception has none.
        userInfo.putString("code", "unknown");
        userInfo.putString("nativeErrorCode", "unknown");
        userInfo.putString("message", message);
        userInfo.putString("nativeErrorMessage", message);
        return userInfo;
    }
}
