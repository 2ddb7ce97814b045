// Stand-in for React Native's BaseJavaModule (react-android isn't served here; its bridge is native code).
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
  public Map<String, Object> getConstants() {
    return null;
  }
}
