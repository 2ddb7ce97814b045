// Stand-in for React Native's UiThreadUtil (react-android isn't served here; its bridge is native code): work for the main thread goes to the main looper.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
  public static void runOnUiThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
