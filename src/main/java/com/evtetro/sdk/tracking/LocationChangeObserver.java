/*
 * Keeps one process-wide set of listeners and forwards every location update to all of them.
 * getInstance creates the single instance on first use under the class lock, register and
 * unregister ignore null, and onLocationStateChange passes the same three values to each
 * registered listener.
 */
package com.evtetro.sdk.tracking;

import android.location.Location;

import java.util.concurrent.CopyOnWriteArraySet;

public class LocationChangeObserver {
    /**
     * Being a set, registering the same listener twice adds it once. Copy-on-write lets a listener
     * unregister itself during notification without breaking the loop.
     */
    private final CopyOnWriteArraySet<OnLocationStateChangeListener> listeners = new CopyOnWriteArraySet<>();
    private static LocationChangeObserver observer = null;

    public static synchronized LocationChangeObserver getInstance() {
        if (observer == null) {
            observer = new LocationChangeObserver();
        }
        return observer;
    }

    public void register(OnLocationStateChangeListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    public void unregister(OnLocationStateChangeListener listener) {
        if (listener != null)
            listeners.remove(listener);
    }


    /**
     * Iterates a snapshot, so listeners added mid-loop wait until the next update.
     */
    public void onLocationStateChange(Location location, boolean isFake, boolean isAccurate) {
        for (OnLocationStateChangeListener listener : listeners) {
            listener.onLocationChange(location, isFake, isAccurate);
        }
    }

    public interface OnLocationStateChangeListener {
        void onLocationChange(Location location, boolean isFake, boolean isAccurate);
    }
}
