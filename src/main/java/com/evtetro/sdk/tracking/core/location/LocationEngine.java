/*
 * Abstraction over a location source: a one-shot last location, and start and stop of repeated
 * updates, each tied to the callback that receives them.
 */
package com.evtetro.sdk.tracking.core.location;

import android.os.Looper;

/**
 * A source of location fixes.
 */
public interface LocationEngine {

    void getLastLocation(LocationEngineCallback<LocationEngineResult> callback);

    void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback<LocationEngineResult> callback, Looper looper);

    void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback);
}
