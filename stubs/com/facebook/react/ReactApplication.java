// Stand-in for React Native's ReactApplication (react-android isn't served here; its bridge is native code).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
