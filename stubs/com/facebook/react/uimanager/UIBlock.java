// Stand-in for React Native's UIBlock (react-android isn't served here; its bridge is native code).
package com.facebook.react.uimanager;

public interface UIBlock {
  void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
