/*
 * Process-wide singleton that fans device state out to its registered listeners: each of the three
 * notify methods calls the same-named method on every listener, synchronously on the caller's
 * thread. Iteration runs over a snapshot of BaseObserver's copy-on-write set, so a listener may
 * unregister mid-call, and one registered during a call is first told on the next change.
 */
package com.evtetro.sdk.tracking;

/**
 * Tells the device state listeners whether data and GPS are available and the user's activity id.
 */
public class DeviceStateChangeObserver extends BaseObserver<DeviceStateChangeObserver.OnDeviceStateChangeListener> {
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static final DeviceStateChangeObserver observer = new DeviceStateChangeObserver();

    public static DeviceStateChangeObserver getInstance() {
        return observer;
    }

    public void isGprsAvailable(boolean available) {
        for (OnDeviceStateChangeListener listener : listeners) {
            listener.isGprsAvailable(available);
        }
    }

    public void isGpsAvailable(boolean available) {
        for (OnDeviceStateChangeListener listener : listeners) {
            listener.isGpsAvailable(available);
        }
    }

    public void onDeviceStateChange(int activity) {
        for (OnDeviceStateChangeListener listener : listeners) {
            listener.onDeviceStateChange(activity);
        }
    }

    public interface OnDeviceStateChangeListener {
        void isGprsAvailable(boolean available);

        void isGpsAvailable(boolean available);

        void onDeviceStateChange(int activity);
    }
}
