// Stand-in for React Native's ReactRootView (react-android isn't served here; its bridge is native code): the root the app's views go into; the UI manager places its children.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;

public class ReactRootView extends FrameLayout {
  private ReactInstanceManager reactInstanceManager;
  private String moduleName;
  private Bundle initialProperties;
  private int rootViewTag;

  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
    this.reactInstanceManager = reactInstanceManager;
    this.moduleName = moduleName;
    this.initialProperties = initialProperties;
    if (!reactInstanceManager.hasStartedCreatingInitialContext()) reactInstanceManager.createReactContextInBackground();
    reactInstanceManager.attachRootView(this);
  }

  /** Registers this root in the context's UI manager and starts the JS app: "app <moduleName> <json of the initial properties>". */
  void runApplication(ReactContext context) {
    rootViewTag = context.getNativeModule(UIManagerModule.class).addRootView(this);
    Object props = initialProperties == null ? null : Arguments.fromBundle(initialProperties);
    CatalystInstance.toJS("app " + moduleName + " " + Arguments.toJson(props));
  }

  public int getRootViewTag() {
    return rootViewTag;
  }

  public void unmountReactApplication() {
    if (reactInstanceManager != null) reactInstanceManager.detachRootView(this);
    reactInstanceManager = null;
    rootViewTag = 0;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Takes the spec sizes whatever the mode. React Native measures from its children when a mode
    // is AT_MOST or UNSPECIFIED.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // the children keep the frames the UI manager gave them
  }
}
