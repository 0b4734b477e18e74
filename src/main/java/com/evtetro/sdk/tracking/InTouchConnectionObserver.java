/*
 * Singleton that passes each connection change to every registered listener, synchronously on the
 * caller's thread. The loop iterates a snapshot of the copy-on-write set, so a listener registered
 * during the call is first told on the next change.
 */
package com.evtetro.sdk.tracking;

/**
 * Tells the connection listeners whether the tracking server connection is up.
 */
public class InTouchConnectionObserver extends BaseObserver<InTouchConnectionObserver.OnConnectionStateChangeListener> {
    private static final InTouchConnectionObserver observer = new InTouchConnectionObserver();

    public static InTouchConnectionObserver getInstance() {
        return observer;
    }

    public void onConnectionStateChange(boolean isConnected) {
        for (OnConnectionStateChangeListener listener : listeners) {
            listener.onConnectionStateChange(isConnected);
        }
    }

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(boolean isConnected);
    }
}
