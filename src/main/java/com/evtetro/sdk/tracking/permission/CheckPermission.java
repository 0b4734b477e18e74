/*
 * Answers location permission questions through ContextCompat.checkSelfPermission.
 * isLocationPermission needs fine location, while checkSingleLocationPermission accepts fine or
 * coarse. getPermissionText returns the fixed message that LocationPermissionActivity sends with
 * error 3.
 */
package com.evtetro.sdk.tracking.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Location permission checks: tracking needs the precise location, a single fix either one.
 */
public final class CheckPermission {
    public static final String TAG = "EvtetroTracking: ";

    private CheckPermission() {
    }

    public static boolean isLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean checkSingleLocationPermission(Context context) {
        // Fine location is checked first. Coarse alone passes this check but fails
        // isLocationPermission, so it allows a single fix but not tracking.
        return isLocationPermission(context) || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The message of the missing-permission error (code 3).
     */
    public static String getPermissionText(Context context) {
        return "Location permission is not granted. Allow location access to track this device.";
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
