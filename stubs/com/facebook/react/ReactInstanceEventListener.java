// Stand-in for React Native's ReactInstanceEventListener (react-android isn't served here; its bridge is native code).
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

public interface ReactInstanceEventListener {
  void onReactContextInitialized(ReactContext context);
}
