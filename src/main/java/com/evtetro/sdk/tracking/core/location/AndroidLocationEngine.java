/*
 * Adapts LocationManager to the LocationEngine callback API. Each callback gets one
 * LocationListener, kept in a concurrent map keyed by the callback so it can later remove its own
 * updates; requesting again with the same callback replaces the old listener. A last-location read
 * picks the newest fix across the GPS, network and passive providers.
 */
package com.evtetro.sdk.tracking.core.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocationEngine over android.location.LocationManager: GPS for high accuracy, else the network
 * provider. Callers check the location permission first.
 */
@SuppressLint("MissingPermission")
class AndroidLocationEngine implements LocationEngine {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
    /**
     * Map lookup uses the callback's equals, so removal needs the callback passed at request time.
     */
    private final Map<LocationEngineCallback<LocationEngineResult>, LocationListener> listeners = new ConcurrentHashMap<>();
    private final LocationManager locationManager;

    AndroidLocationEngine(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The latest of the providers' last known fixes.
     */
    @Override
    public void getLastLocation(LocationEngineCallback<LocationEngineResult> callback) {
        Location best = null;
        try {
            for (String provider : PROVIDERS) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Newest by fix time: a GPS fix at 5000 ms beats a network fix at 1000 ms; with no
                // fixes at all, best stays null and the result holds no location.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (RuntimeException e) {
            // A provider that throws, such as SecurityException without the permission, fails the
            // whole lookup even if another provider already had a fix.
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(new LocationEngineResult(best));
    }

    @Override
    public void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback<LocationEngineResult> callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                callback.onSuccess(new LocationEngineResult(location));
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                callback.onFailure(new IllegalStateException(provider + " provider disabled"));
            }
        };
        // Removing first means a repeated request with the same callback leaves no old listener
        // registered.
        removeLocationUpdates(callback);
        listeners.put(callback, listener);
        // Any priority other than high accuracy goes to the network provider.
        String provider = request.getPriority() == LocationEngineRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // Interval in milliseconds and displacement in metres pass straight to the platform; fixes
        // arrive on the given looper's thread.
        locationManager.requestLocationUpdates(provider, request.getInterval(), request.getDisplacement(), listener, looper);
    }

    @Override
    public void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
