package com.evtetro.sdk.tracking;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listener set of the SDK's observers, kept as LocationChangeObserver keeps its own: duplicates and
 * nulls are ignored, and a listener may unregister itself while it is being called.
 */
public abstract class BaseObserver<L> {
    /**
     * Copy-on-write: each loop walks a snapshot, so registering or unregistering inside a callback
     * neither throws nor changes the current round.
     */
    protected final CopyOnWriteArraySet<L> listeners = new CopyOnWriteArraySet<>();

    public void register(L listener) {
        if (listener != null)
            listeners.add(listener);
    }

    public void unregister(L listener) {
        if (listener != null)
            listeners.remove(listener);
    }
}
