// Stand-in for React Native's NativeModule (react-android isn't served here; its bridge is native code).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
