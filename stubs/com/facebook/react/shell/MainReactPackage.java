// Stand-in for React Native's MainReactPackage (react-android isn't served here; its bridge is native code): no native modules; the "RCTView" container.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.view.ReactViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("rawtypes")
public class MainReactPackage implements ReactPackage {
  public MainReactPackage(MainPackageConfig config) {
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Gives no native modules; React Native's package provides many.
    return new ArrayList<>();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // Only ReactViewManager here; React Native's package lists many.
    return new ArrayList<>(Collections.singletonList(new ReactViewManager()));
  }
}
