package net.nativo.sdk;

import android.content.Context;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

/** Test double for the Nativo SDK that NativoReflection looks up by name: records the hooks it gets. */
public class NativoSDK {
    /**
     * Static and never cleared in this class, so entries from earlier tests stay until a test
     * clears it.
     */
    public static final List<String> calls = new ArrayList<>();

    public static void init(Context context) { calls.add("init"); }

    public static void onResume() { calls.add("onResume"); }

    public static void onPause() { calls.add("onPause"); }

    public static void onConfigurationChanged(Configuration config) { calls.add("onConfigurationChanged"); }
}
