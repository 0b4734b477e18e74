/*
 * WorkManager worker whose only job is to start BeaconTrackerService in the foreground, using the
 * application context rather than the worker's.
 */
package com.evtetro.sdk.tracking;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evtetro.sdk.tracking.core.service.BeaconTrackerService;

/**
 * Work enqueued by startTracking: starts BeaconTrackerService as a foreground service.
 */
public class LocationServiceStartWorker extends Worker {

    public LocationServiceStartWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // A service started this way must call startForeground soon after starting on Android O
        // and later; the worker reports success as soon as the start is requested, not once the
        // service is running.
        ContextCompat.startForegroundService(context, new Intent(context, BeaconTrackerService.class));
        return Result.success();
    }
}
