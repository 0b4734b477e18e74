/*
 * Registers one shared GnssStatus callback on the main looper. On each satellite status update it
 * counts the satellites flagged usedInFix and writes the total into a static field of
 * BeaconTrackerService. Register and unregister pass the same static callback instance.
 */
package com.evtetro.sdk.tracking.utils;

import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.evtetro.sdk.tracking.core.service.BeaconTrackerService;

/**
 * Keeps BeaconTrackerService.totalSatelliteInFix at the number of satellites used in the last fix.
 */
@RequiresApi(Build.VERSION_CODES.N)
public final class GnssSatelliteCountHelper {
    private static final GnssStatus.Callback callback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
            int used = 0;
            // For example, 12 listed satellites with 7 used in the fix store 7; a status with no
            // satellites stores 0.
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) {
                    used++;
                }
            }
            BeaconTrackerService.totalSatelliteInFix = used;
        }
    };

    private GnssSatelliteCountHelper() {
    }

    public static void registerGpsSatelliteListener(LocationManager locationManager) {
        locationManager.registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
    }

    public static void unRegisterGpsSatelliteListener(LocationManager locationManager) {
        locationManager.unregisterGnssStatusCallback(callback);
    }
}
