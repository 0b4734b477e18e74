package com.evtetro.sdk.tracking.core.activityrecognization;

import android.content.Context;

public final class RecognitionEngineProvider {

    private RecognitionEngineProvider() {
    }

    /**
     * Activity recognition needs Play services' location library, which this build does not carry:
     * there is no engine (null), and BeaconTrackerService then tracks with the moving interval.
     */
    public static RecognitionEngine getBestRecognitionEngine(Context context) {
        // Callers must handle null; no engine is made for any context.
        return null;
    }
}
