// Stand-in for React Native's ReactNativeHost (react-android isn't served here; its bridge is native code): the app's holder of its ReactInstanceManager.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) reactInstanceManager = createReactInstanceManager();
    return reactInstanceManager;
  }

  public synchronized void clear() {
    if (reactInstanceManager != null) {
      reactInstanceManager.destroy();
      reactInstanceManager = null;
    }
  }

  /** The bundle is getJSBundleFile() when set, else the asset getBundleAssetName(). */
  protected ReactInstanceManager createReactInstanceManager() {
    String bundle = getJSBundleFile() != null ? getJSBundleFile() : "assets://" + getBundleAssetName();
    return new ReactInstanceManager(application, getPackages(), bundle);
  }

  protected String getJSBundleFile() {
    return null;
  }

  protected String getBundleAssetName() {
    return "index.android.bundle";
  }

  protected abstract List<ReactPackage> getPackages();
}
