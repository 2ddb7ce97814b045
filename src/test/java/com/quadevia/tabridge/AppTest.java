/*
 * Tests app start and lifecycle through TaHost. The props given to start reach JS as the "app
 * TaBridge" line and come back from initializeGlobals, every listed native module and view manager
 * is registered, and NativoSDK records its lifecycle calls. Other tests cover context reload and
 * activity relaunch, action mode, broadcasts forwarded as JS events, the saved bundle that is
 * chosen only for a matching app version, and the locale taken from the language prop.
 */
package com.quadevia.tabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.quadevia.tabridge.modules.ActivityStarterModule;
import com.quadevia.tabridge.start.TaHost;
import com.quadevia.tabridge.utils.TaLang;

import net.nativo.sdk.NativoSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startRunsTheAppWithItsInitialPropsAndEveryModuleAndViewManager() throws Exception {
        TaHost host = TaHost.start("{\"edition\":\"today\",\"page\":3}");
        // Records what was sent to JS; the launch line is the last entry.
        List<String> js = CatalystInstance.received();
        assertEquals("app TaBridge {\"edition\":\"today\",\"page\":3}", js.get(js.size() - 1));
        assertTrue(NativoSDK.calls.contains("init"));
        // Clearing the recorded calls leaves only the lifecycle calls made below to compare.
        NativoSDK.calls.clear();
        assertEquals(List.of("resolve {\"edition\":\"today\",\"page\":3}"), host.exec("ActivityStarter.initializeGlobals []"));
        for (String module : new String[]{"ActivityStarter", "Notifications", "CloudMessagingModule", "PdfUtility", "HrModule"}) {
            assertTrue(module, host.context().getCatalystInstance().getNativeModule(module) != null);
        }
        String[] managers = {"RCTView", "RCTPdf", "RCTPdfBox", "RCTHrBox", "RCTGraphBox", "RCTPngView"};
        for (int i = 0; i < managers.length; i++) {
            // Each manager gets its own tag, 100 plus its index, so each view can be found after
            // layout.
            host.exec("view " + (100 + i) + " " + managers[i] + " {}");
            host.exec("layout " + (100 + i) + " root 0 0 10 10");
            assertTrue(managers[i], host.activity().findViewById(100 + i) != null);
        }
        host.activity().onConfigurationChanged(new Configuration());
        host.exec("background");
        host.exec("foreground");
        // The configuration change, background and foreground each add one SDK call, in that
        // order.
        assertEquals(List.of("onConfigurationChanged", "onPause", "onResume"), NativoSDK.calls);
    }

    @Test
    public void reloadMakesTheContextAnewAndKeepsTheListener() throws Exception {
        TaHost host = TaHost.start("{\"edition\":\"today\"}");
        ReactContext before = host.context();
        // The restart resolves first, then launches the app again with the same initial props.
        assertEquals(List.of("resolve {}", "app TaBridge {\"edition\":\"today\"}"), host.exec("ActivityStarter.restartReactContext []"));
        assertNotSame(before, host.context());
        assertEquals(List.of("resolve {\"edition\":\"today\"}"), host.exec("ActivityStarter.initializeGlobals []"));
    }

    @Test
    public void relaunchedActivityIsTheListener() throws Exception {
        TaHost host = TaHost.start("{\"edition\":\"first\"}");
        // A relaunch with new extras launches JS with them, and initializeGlobals returns them
        // afterwards.
        assertEquals(List.of("app TaBridge {\"edition\":\"second\"}"), host.exec("relaunch {\"edition\":\"second\"}"));
        assertEquals(List.of("resolve {\"edition\":\"second\"}"), host.exec("ActivityStarter.initializeGlobals []"));
    }

    @Test
    public void actionModeVisibility() throws Exception {
        TaHost host = TaHost.start("{}");
        // A null action mode is enough to flip the visibility flag.
        host.activity().onActionModeStarted(null);
        assertEquals(List.of("resolve {\"result\":true}"), host.exec("ActivityStarter.isActionModeVisible []"));
        host.activity().onActionModeFinished(null);
        assertEquals(List.of("resolve {\"result\":false}"), host.exec("ActivityStarter.isActionModeVisible []"));
    }

    @Test
    public void newsMemoryBroadcastsReachJs() throws Exception {
        TaHost host = TaHost.start("{}");
        // The broadcast's data object becomes the event payload, and a broadcast without data
        // gives {}.
        assertEquals(List.of("event onKeyUp {\"keyCode\":24}"),
                host.exec("broadcast com.tecnaviaapplication.onkeyboardpress.up {\"data\":{\"keyCode\":24}}"));
        assertEquals(List.of("event onKeyDown {}"), host.exec("broadcast com.tecnaviaapplication.onkeyboardpress.down {}"));
        assertEquals(List.of("event onNewIntent {\"url\":\"x\"}"),
                host.exec("broadcast com.tecnaviaapplication.newsmemory.onnewintent {\"data\":{\"url\":\"x\"}}"));
    }

    @Test
    public void savedBundleIsTheHostsBundleOnlyForItsAppVersion() throws Exception {
        TaHost host = TaHost.start("{}");
        File bundle = new File(RuntimeEnvironment.getApplication().getFilesDir(), "b1.bundle");
        assertTrue(bundle.createNewFile());
        // An existing file is not enough; a bundle name must have been saved.
        assertEquals(List.of("reject EUNSPECIFIED no bundle available"), host.exec("ActivityStarter.getBundleName []"));
        host.exec("ActivityStarter.saveBundleName [\"" + bundle + "\", \"1.0\"]");
        assertEquals(List.of("resolve {\"bundleName\":\"" + bundle + "\",\"bundleAppVersion\":\"1.0\"}"),
                host.exec("ActivityStarter.getBundleName []"));
        List<String> calls = new ArrayList<>();
        // A proxy Promise records the names of the methods called on it, which shows that
        // getBundleName calls resolve exactly once.
        host.context().getNativeModule(ActivityStarterModule.class).getBundleName((Promise) Proxy.newProxyInstance(
                Promise.class.getClassLoader(), new Class<?>[]{Promise.class}, (p, m, a) -> calls.add(m.getName())));
        assertEquals(List.of("resolve"), calls);
        TaApplication app = (TaApplication) RuntimeEnvironment.getApplication();
        // Clearing the host makes the instance manager be rebuilt, so it reads the saved bundle
        // again.
        app.getReactNativeHost().clear();
        assertEquals(bundle.getPath(), app.getReactNativeHost().getReactInstanceManager().getJSBundleFile());

        app.getSharedPreferences("sp_main", 0).edit().putString("bundle_app_version", "0.9").commit();
        app.getReactNativeHost().clear();
        // With the stored version changed from 1.0 to 0.9, the manager falls back to the bundle in
        // assets.
        assertEquals("assets://index.android.bundle", app.getReactNativeHost().getReactInstanceManager().getJSBundleFile());
    }

    @Test
    public void languageFromInitProps() {
        TaHost.start("{\"language\":\"it\"}");
        // The language prop "it" sets both the default Locale and the app's configuration to
        // Italy.
        assertEquals(Locale.ITALY, Locale.getDefault());
        assertEquals(Locale.ITALY, RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void spanishStringsAndArabicIsRtl() {
        // isRTL is a static check and needs no host.
        assertTrue(TaLang.isRTL("ar"));
        TaHost.start("{\"language\":\"es-es\"}");
        // "es-es" loads Spanish resources, so the platform's cancel string reads Cancelar.
        assertEquals("Cancelar", RuntimeEnvironment.getApplication().getString(android.R.string.cancel));
    }
}
