package com.evtetro.sdk.tracking.utils;

import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Number of satellites used in a fix.
 */
public final class SatelliteCountUtils {

    private SatelliteCountUtils() {
    }

    /**
     * Before Android N: counts the satellites of the GPS status used in the fix.
     */
    @SuppressWarnings("deprecation")
    public static int getSatelliteCount(LocationManager locationManager) {
        int used = 0;
        // Only satellites marked as used in the fix are counted, not every satellite in the
        // status.
        for (GpsSatellite satellite : locationManager.getGpsStatus(null).getSatellites()) {
            if (satellite.usedInFix()) {
                used++;
            }
        }
        return used;
    }

    /**
     * The "satellites" extra of the fix, else the last known count.
     */
    public static int getSatelliteCount(Location location, int lastKnownCount) {
        Bundle extras = location.getExtras();
        // Only a provider that supplies a "satellites" extra gives a count. Otherwise the caller's
        // last known value is returned unchanged.
        return extras != null && extras.containsKey("satellites") ? extras.getInt("satellites") : lastKnownCount;
    }
}
