/*
 * Each call to createNativeModules builds a new ActivityStarterModule and a new
 * NotificationsModule bound to the given context. createViewManagers returns an empty mutable list
 * because the package adds no views.
 */
package com.quadevia.tabridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.quadevia.tabridge.modules.ActivityStarterModule;
import com.quadevia.tabridge.modules.NotificationsModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's native modules: ActivityStarter and Notifications.
 */
public class TaPackage implements ReactPackage {

  public TaPackage() {
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // TaActivity looks this module up by class in onReactContextInitialized to become its
    // listener.
    modules.add(new ActivityStarterModule(reactContext));
    modules.add(new NotificationsModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return new ArrayList<>();
  }
}
