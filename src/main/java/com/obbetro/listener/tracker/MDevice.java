/*
 * Gathers facts about the device into string-keyed maps. getDeviceMobile reads Build fields, the
 * telephony carrier and the active network. getDeviceLocation keeps the newest last-known fix
 * across the enabled providers. Both return a new HashMap on each call, and a SecurityException
 * from the network or location calls is logged rather than thrown. The location flag and the
 * activity name are fixed at construction.
 */
package com.obbetro.listener.tracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

public class MDevice {
    private static final String TAG = MDevice.class.getSimpleName();

    private final Context context;
    private final String activityName;
    private final boolean locationEnabled;

    public MDevice(Context context, String activityName, Boolean locationEnabled) {
        this.context = context;
        this.activityName = activityName;
        // A null Boolean counts as disabled, so unboxing cannot throw here.
        this.locationEnabled = locationEnabled != null && locationEnabled;
    }

    /**
     * Skips null values and values whose string form is empty, so an empty carrier name leaves no
     * carrier key at all.
     */
    private static void putValue(Map<String, Object> map, String key, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            map.put(key, value);
        }
    }

    // Facts of the device: os, version, model, maker, carrier, network and the activity
    public Map<String, Object> getDeviceMobile() {
        Map<String, Object> mobile = new HashMap<>();
        putValue(mobile, "os", "android");
        putValue(mobile, "osv", Build.VERSION.RELEASE);
        putValue(mobile, "model", Build.MODEL);
        putValue(mobile, "manufacturer", Build.MANUFACTURER);
        putValue(mobile, "activity", activityName);

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            putValue(mobile, "carrier", telephony.getNetworkOperatorName());
        }

        // Reading the active network can throw SecurityException without the network-state
        // permission. The map is still returned with what was gathered before that.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
            // Only a connected network is reported, so a disconnected one leaves out the network
            // key.
            if (network != null && network.isConnected()) {
                putValue(mobile, "network", network.getTypeName());
            }
        } catch (SecurityException e) {
            MLogger.d(TAG, "No network state permission");
        }
        return mobile;
    }

    // The last known location when enabled and permitted, else empty
    public Map<String, Object> getDeviceLocation() {
        Map<String, Object> location = new HashMap<>();
        // Returns an empty map when location is off, or when neither the fine nor the coarse
        // permission is granted. Either permission alone is enough to go on.
        if (!locationEnabled
                || (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return location;
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return location;
        }
        Location last = null;
        try {
            // getProviders(true) lists only enabled providers, and the fix with the largest
            // getTime wins. With one fix at 1000 ms and another at 2000 ms, the second is kept.
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
            }
        } catch (SecurityException e) {
            MLogger.d(TAG, "No location permission");
        }
        // Latitude, longitude and time are set for any fix. Accuracy, altitude, speed and bearing
        // are set only when the fix carries them. These go in directly rather than through
        // putValue, so zero values are kept.
        if (last != null) {
            location.put("lat", last.getLatitude());
            location.put("lon", last.getLongitude());
            if (last.hasAccuracy()) location.put("acc", last.getAccuracy());
            if (last.hasAltitude()) location.put("alt", last.getAltitude());
            if (last.hasSpeed()) location.put("spd", last.getSpeed());
            if (last.hasBearing()) location.put("bear", last.getBearing());
            location.put("ts", last.getTime());
        }
        return location;
    }
}
