package com.quadevia.tabridge.utils;

import android.content.Context;
import android.util.Log;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.quadevia.tabridge.TaApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

public class TaReflection {
    private static final String TAG = "TA_REFLECTION";

    /**
     * Looks up cl.json.ShareApplication by name and builds a proxy for it. The proxy answers
     * getFileProviderAuthority from the application and returns "" for any other method or if that
     * call throws. If the class is absent, the lookup only logs a warning.
     */
    public static void addShareInterface(TaApplication application){
        try {
            Class<?> shareClass = Class.forName("cl.json.ShareApplication");
            Proxy.newProxyInstance(shareClass.getClassLoader(),
                    new Class[]{shareClass},
                    (proxy, method, args) -> {
                        try {
                            if (method.getName().equals("getFileProviderAuthority")) {
                                return application.getFileProviderAuthority();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return "";
                    });
        } catch (ClassNotFoundException e) {
            Log.w(TAG, e.getMessage());
        }
    }
    /**
     * Calls a static initializeFlipper(Context, ReactInstanceManager) found by name, hence the
     * null receiver. Every listed failure, including AssertionError, is logged and ignored.
     */
    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
        try {
            Class<?> flipperClass = Class.forName("com.quadevia.tabridge.ReactNativeFlipper");
            Method initialize = flipperClass.getMethod("initializeFlipper", Context.class, ReactInstanceManager.class);
            initialize.invoke(null, context, reactInstanceManager);
        } catch ( ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | AssertionError e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Adds the instance only when construction succeeded. A class that is not a ReactPackage fails
     * the cast, and the general catch below logs it.
     */
    public static void addPackageToPackages(List<ReactPackage> packages, String className) {
        try {
            Object obj = initClass(className);
            if(obj != null)
                packages.add(((ReactPackage) obj));

        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Needs an accessible no-argument constructor; a missing class or a failed construction of the
     * listed kinds logs and returns null.
     */
    public static Object initClass(String className) {
        try {

            return Class.forName(className).newInstance();
        } catch ( IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            Log.w(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Needs a public constructor taking a Context. The listed reflection failures return null,
     * while a class that is not a ReactRootView throws a ClassCastException that is not caught
     * here.
     */
    public static ReactRootView initRootView(String className, Context context) {
        try {

            return (ReactRootView) Class.forName(className).getConstructor(Context.class).newInstance(context);
        } catch ( IllegalAccessException | InstantiationException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
            Log.w(TAG, e.getMessage());
            return null;
        }
    }
}
