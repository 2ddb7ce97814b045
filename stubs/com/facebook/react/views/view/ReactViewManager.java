// Stand-in for React Native's ReactViewManager (react-android isn't served here; its bridge is native code): the "RCTView" manager.
package com.facebook.react.views.view;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

/**
 * Declares no props, unlike React Native's manager.
 */
public class ReactViewManager extends ViewManager<ReactViewGroup> {
  @Override
  public String getName() {
    return "RCTView";
  }

  @Override
  protected ReactViewGroup createViewInstance(ThemedReactContext reactContext) {
    return new ReactViewGroup(reactContext);
  }
}
