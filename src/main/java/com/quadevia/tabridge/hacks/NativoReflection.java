/*
 * Forwards four lifecycle calls to static methods of the Nativo SDK class, which is looked up by
 * name at runtime so nothing here links to that SDK directly. Each public method passes a method
 * name, the matching parameter types and the values to invoke. invoke fetches the class anew on
 * every call and logs the outcome instead of throwing.
 */
package com.quadevia.tabridge.hacks;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public class NativoReflection {

  private static final String TAG = "I_NATIVO_SDK";

  public static void init(Context context) {
    invoke("init", new Class[] { Context.class }, new Object[] { context });
  }

  public static void onResume() {
    invoke("onResume", new Class[] {}, new Object[] {});
  }

  public static void onPause() {
    invoke("onPause", new Class[] {}, new Object[] {});
  }

  public static void onConfigurationChanged(Configuration newConfig) {
    invoke("onConfigurationChanged", new Class[] { Configuration.class }, new Object[] { newConfig });
  }

  private static void invoke(String name, Class<?>[] type, Object[] param) {
    Class<?> clazz = getNativoClass();
    try {
      // When the class is absent, getNativoClass returns null and this line throws
      // NullPointerException. The catch logs it, so every call becomes a logged no-op. Static
      // methods are invoked with a null receiver.
      clazz.getMethod(name, type).invoke(null, param);
      Log.d(TAG, name + " invoked");
      Log.d(TAG, "with params type: " + Arrays.toString(type));
    } catch (NullPointerException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
      Log.d(TAG, name + " > not found or went in error: " + e.getMessage());
    }
  }

  private static Class<?> getNativoClass() {
    Class<?> clazz = null;
    try {
      // A ClassNotFoundException is logged and turned into a null result, which invoke handles
      // through its NullPointerException catch.
      clazz = Class.forName("net.nativo.sdk.NativoSDK");
      Log.d(TAG, "net.nativo.sdk.NativoSDK class found");
    } catch (ClassNotFoundException e) {
      Log.d(TAG, "class not found: " + e.getMessage());
    }
    return clazz;
  }
}
