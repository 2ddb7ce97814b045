/*
 * Registers the push native module with React Native. It supplies no view managers, so
 * createViewManagers returns an empty mutable list.
 */
package com.quadevia.push;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Push messages: the CloudMessagingModule native module.
 */
public class PushPackage implements ReactPackage {

  public PushPackage() {
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // Creates a new module on each call, bound to the given context.
    modules.add(new CloudMessagingModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return new ArrayList<>();
  }
}
