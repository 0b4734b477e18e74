/*
 * One-shot answer to a current-location request: a fix, or an error message.
 */
package com.evtetro.sdk.tracking.callbacks;

import android.location.Location;

/**
 * Answer of IInTouchManager.getCurrentLocation.
 */
public interface ILocationUpdate {

    void onLocationUpdate(Location location);

    void onError(String message);
}
