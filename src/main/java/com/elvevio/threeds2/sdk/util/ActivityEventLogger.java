package com.elvevio.threeds2.sdk.util;

import android.app.Activity;
import android.util.Log;

/**
 * Logs an SDK event together with the activity it happened in.
 */
public class ActivityEventLogger {

    /**
     * activity must not be null, as its simple class name leads the line, e.g. "Activity
     * challenge: shown".
     */
    public static void logEvent(Activity activity, String event, String message) {
        Log.i("elvevio.3dssdk.Event", activity.getClass().getSimpleName() + " " + event + ": " + message);
    }
}
