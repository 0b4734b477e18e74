package com.evtetro.sdk.tracking.core.location;

import android.content.Context;

public final class LocationEngineProvider {

    private LocationEngineProvider() {
    }

    /**
     * The platform LocationManager engine; this build carries no Play services location engine.
     */
    public static LocationEngine getBestLocationEngine(Context context) {
        // The application context keeps the engine from holding a shorter-lived context.
        return new AndroidLocationEngine(context.getApplicationContext());
    }
}
