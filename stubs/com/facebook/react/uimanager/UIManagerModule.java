// Stand-in for React Native's UIManagerModule (react-android isn't served here; its bridge is native code): the view operations JS sends, done on the main thread through the view managers.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public class UIManagerModule extends ReactContextBaseJavaModule {
  private final Map<String, ViewManager> managers = new HashMap<>();
  private final Map<Integer, ThemedReactContext> rootContexts = new ConcurrentHashMap<>();
  private final NativeViewHierarchyManager hierarchy = new NativeViewHierarchyManager();
  private int nextRootTag = 1;

  public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
    super(reactContext);
    for (ViewManager manager : viewManagers) managers.put(manager.getName(), manager);
  }

  @Override
  public String getName() {
    return "UIManager";
  }

  public NativeViewHierarchyManager getNativeViewHierarchyManager() {
    return hierarchy;
  }

  /** Runs the block on the main thread with the view hierarchy. */
  public void addUIBlock(UIBlock block) {
    // The block is posted at once here, while React Native queues it and runs it after the view
    // operations of the current batch.
    UiThreadUtil.runOnUiThread(() -> block.execute(hierarchy));
  }

  /** Registers a root view; returns its tag (1, 11, 21, ...), which becomes its id. */
  public synchronized int addRootView(View rootView) {
    int tag = nextRootTag;
    nextRootTag += 10;
    rootView.setId(tag);
    hierarchy.add(tag, rootView, null);
    rootContexts.put(tag, new ThemedReactContext(getReactApplicationContext(), rootView.getContext()));
    return tag;
  }

  @ReactMethod
  public void createView(int tag, String className, int rootTag, ReadableMap props) {
    ViewManager manager = managers.get(className);
    if (manager == null) throw new IllegalViewOperationException("No ViewManager defined for class " + className);
    UiThreadUtil.runOnUiThread(() -> {
      ThemedReactContext context = rootContexts.get(rootTag);
      if (context == null) context = new ThemedReactContext(getReactApplicationContext(), getReactApplicationContext());
      View view = manager.createView(tag, context);
      hierarchy.add(tag, view, manager);
      if (props != null) manager.updateProperties(view, props);
      manager.onAfterUpdateTransaction(view);
      View root = hierarchy.resolveView(rootTag);
      // Here a new view joins its root directly; in React Native createView attaches nothing, and
      // setChildren or manageChildren place views in their parents.
      if (root instanceof ViewGroup && rootContexts.containsKey(rootTag)) place(view, (ViewGroup) root);
    });
  }

  @ReactMethod
  public void updateView(int tag, String className, ReadableMap props) {
    UiThreadUtil.runOnUiThread(() -> {
      View view = require(tag);
      ViewManager manager = hierarchy.resolveViewManager(tag);
      if (manager == null) throw new IllegalViewOperationException("Trying to update a root view with tag " + tag);
      if (props != null) manager.updateProperties(view, props);
      manager.onAfterUpdateTransaction(view);
    });
  }

  /** Measures and lays the view out exactly at that frame (pixels), in that parent. */
  @ReactMethod
  public void updateLayout(int parentTag, int tag, int x, int y, int width, int height) {
    UiThreadUtil.runOnUiThread(() -> {
      View view = require(tag);
      ViewGroup parent = requireGroup(parentTag);
      // React Native's layout step never reparents a view, but here a view whose parent differs is
      // moved before it is laid out.
      if (view.getParent() != parent) place(view, parent);
      view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
      view.layout(x, y, x + width, y + height);
    });
  }

  @ReactMethod
  public void dispatchViewManagerCommand(int tag, int commandId, ReadableArray args) {
    UiThreadUtil.runOnUiThread(() -> {
      View view = require(tag);
      ViewManager manager = hierarchy.resolveViewManager(tag);
      if (manager == null) throw new IllegalViewOperationException("No ViewManager for view with tag " + tag);
      manager.receiveCommand(view, commandId, args);
    });
  }

  private static void place(View view, ViewGroup parent) {
    ViewParent old = view.getParent();
    if (old instanceof ViewGroup) ((ViewGroup) old).removeView(view);
    parent.addView(view);
  }

  private View require(int tag) {
    View view = hierarchy.resolveView(tag);
    if (view == null) throw new IllegalViewOperationException("Trying to use nonexistent view with tag " + tag);
    return view;
  }

  private ViewGroup requireGroup(int tag) {
    View view = require(tag);
    if (!(view instanceof ViewGroup)) throw new IllegalViewOperationException("View with tag " + tag + " can't have children");
    return (ViewGroup) view;
  }
}
