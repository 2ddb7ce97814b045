/*
 * Compares Build.MANUFACTURER with a fixed maker name, ignoring case.
 */
package com.quadevia.tabridge.utils;

import android.os.Build;

public class TaUtils {
    public static boolean isKindle() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
