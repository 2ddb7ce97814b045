/*
 * Owns the app's single ReactNativeHost. The host builds its packages from three class names
 * through PackageList and loads the JS bundle file chosen by ActivityStarterModule for the
 * installed version name. onCreate runs the TaReflection and NativoReflection setup hooks before
 * any activity is created.
 */
package com.quadevia.tabridge;

import android.app.Application;
import android.content.pm.PackageManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.quadevia.tabridge.hacks.NativoReflection;
import com.quadevia.tabridge.helpers.PackageList;
import com.quadevia.tabridge.modules.ActivityStarterModule;
import com.quadevia.tabridge.utils.TaReflection;

import java.util.List;

public class TaApplication extends Application implements ReactApplication {

    /**
     * Fully qualified names of the ReactPackage classes, handed to PackageList as strings.
     */
    private static final String[] PACKAGES = {
            "com.quadevia.tabridge.TaPackage",
            "com.quadevia.push.PushPackage",
            "com.library.pdf.PdfPackage"
    };

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return new PackageList(this, TaApplication.this).getPackages(PACKAGES);
        }

        @Override
        protected String getJSBundleFile() {
            return ActivityStarterModule.getBundleName(TaApplication.this, getAppVersion());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TaReflection.addShareInterface(this);
        NativoReflection.init(this);
        // getReactInstanceManager creates the manager on its first call, so from here on it
        // exists.
        TaReflection.initializeFlipper(this, reactNativeHost.getReactInstanceManager());
    }

    public String getFileProviderAuthority() {
        return getPackageName() + ".provider";
    }

    private String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the version is null, and getBundleName receives null.
            return null;
        }
    }
}
