/*
 * Assembles the ReactPackage list for a React Native host. A MainReactPackage built from the
 * optional MainPackageConfig always comes first, and each requested name is then passed with the
 * list to TaReflection.addPackageToPackages. The host and the application are kept only for the
 * private accessors.
 */
package com.quadevia.tabridge.helpers;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;
import com.quadevia.tabridge.utils.TaReflection;

import java.util.ArrayList;

/**
 * Builds the list of React packages, adding the named ones by reflection.
 */
public class PackageList {
  private Application application;
  private final ReactNativeHost reactNativeHost;
  private final MainPackageConfig mConfig;

  public PackageList(ReactNativeHost reactNativeHost, Application application) {
    // Without a config, MainReactPackage is later built from a null config.
    this(reactNativeHost, application, null);
  }

  public PackageList(
      ReactNativeHost reactNativeHost, Application application, MainPackageConfig config) {
    this.reactNativeHost = reactNativeHost;
    this.application = application;
    this.mConfig = config;
  }

  private ReactNativeHost getReactNativeHost() {
    return this.reactNativeHost;
  }

  private Resources getResources() {
    return this.getApplication().getResources();
  }

  private Application getApplication() {
    return this.application;
  }

  private Context getApplicationContext() {
    return this.getApplication().getApplicationContext();
  }

  public ArrayList<ReactPackage> getPackages(String[] packages) {
    ArrayList<ReactPackage> list = new ArrayList<>();
    // Because this package is added first, the list holds at least one package even when no names
    // are given.
    list.add(new MainReactPackage(mConfig));

    // A null array returns a list holding only MainReactPackage. Names are handed over in array
    // order, duplicates included.
    if (packages != null) {
      for (String name : packages)
        TaReflection.addPackageToPackages(list, name);
    }

    return list;
  }
}
