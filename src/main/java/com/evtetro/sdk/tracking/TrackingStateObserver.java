/*
 * Singleton that relays tracking lifecycle events (start, stop, and failure with a TrackingError)
 * to every registered listener. Each method loops over the copy-on-write listener set
 * synchronously on the caller's thread, so a slow listener delays the ones after it, and a
 * listener may unregister itself mid-loop.
 */
package com.evtetro.sdk.tracking;

import com.evtetro.sdk.tracking.utils.TrackingError;

/**
 * Tells the tracking state listeners that tracking started, stopped or could not start.
 */
public class TrackingStateObserver extends BaseObserver<TrackingStateObserver.OnTrackingStateChangeListener> {
    private static final TrackingStateObserver observer = new TrackingStateObserver();

    public static TrackingStateObserver getInstance() {
        return observer;
    }

    public void onStart() {
        for (OnTrackingStateChangeListener listener : listeners) {
            listener.onStart();
        }
    }

    public void onStop() {
        for (OnTrackingStateChangeListener listener : listeners) {
            listener.onStop();
        }
    }

    /**
     * The same error object is handed to every listener.
     */
    public void onError(TrackingError error) {
        for (OnTrackingStateChangeListener listener : listeners) {
            listener.onError(error);
        }
    }

    public interface OnTrackingStateChangeListener {
        void onStart();

        void onStop();

        void onError(TrackingError error);
    }
}
