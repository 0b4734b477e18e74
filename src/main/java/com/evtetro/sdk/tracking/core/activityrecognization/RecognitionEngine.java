package com.evtetro.sdk.tracking.core.activityrecognization;

/**
 * A source of user activity updates, broadcast locally as "com.evtetro.beacon.BROADCAST_ACTION"
 * with the activity id in "com.evtetro.beacon.ACTIVITY_EXTRA".
 */
public interface RecognitionEngine {

    /**
     * The interval is in milliseconds.
     */
    void requestActivityUpdates(long detectionIntervalMillis);

    void removeActivityUpdates();
}
