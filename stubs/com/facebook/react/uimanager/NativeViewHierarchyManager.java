// Stand-in for React Native's NativeViewHierarchyManager (react-android isn't served here; its bridge is native code): the native views by tag, with their managers.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeViewHierarchyManager {
  private final Map<Integer, View> views = new ConcurrentHashMap<>();
  private final Map<Integer, ViewManager<?>> managers = new ConcurrentHashMap<>();

  NativeViewHierarchyManager() {
  }

  /** The view with that tag, or null when unknown. */
  public View resolveView(int tag) {
    // React Native throws IllegalViewOperationException for an unknown tag instead.
    return views.get(tag);
  }

  /** The manager of the view with that tag, or null (unknown tag, or a root view). */
  public ViewManager<?> resolveViewManager(int tag) {
    return managers.get(tag);
  }

  void add(int tag, View view, ViewManager<?> manager) {
    views.put(tag, view);
    if (manager != null) managers.put(tag, manager);
  }
}
