/*
 * Drives the tracking SDK as a host app would, under Robolectric. It points the SDK at local
 * endpoints, grants location permissions, sets up a test WorkManager, registers notification data
 * and listeners, initializes with client credentials, starts tracking, starts the tracker service
 * by hand, feeds one simulated fix and stops. The two waits, on a queue and on a latch, each stop
 * after 20 seconds, and every outcome is printed rather than asserted.
 */
package com.evtetro.sdk.tracking;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evtetro.sdk.intouch.InTouch;
import com.evtetro.sdk.intouch.callbacks.IAuthListener;
import com.evtetro.sdk.intouch.callbacks.IInTouchManager;
import com.evtetro.sdk.tracking.base.SdkManagerProvider;
import com.evtetro.sdk.tracking.core.service.BeaconTrackerService;
import com.evtetro.sdk.tracking.utils.TrackingError;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The host app's part of the tracking SDK, run against the back-end stub started as README says
 * (HTTP 127.0.0.1:18080, TCP 127.0.0.1:17070, client demo-client / demo-secret): permissions,
 * WorkManager, notification, initialize, start tracking, one location fix, stop. Prints what came
 * back; the stub prints the decrypted frame.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {

    @Test
    public void trackOneFix() throws Exception {
        setDefault("evtetro.outpost.url", "http://127.0.0.1:18080/api/");
        setDefault("evtetro.intouch.url", "http://127.0.0.1:18080/");
        setDefault("evtetro.tracking.host", "127.0.0.1");
        setDefault("evtetro.tracking.port", "17070");
        Application app = ApplicationProvider.getApplicationContext();
        // Permissions are granted on the shadow before the SDK runs, so its permission checks
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // SynchronousExecutor runs WorkManager's work on the calling thread, so work the SDK
        // enqueues has finished before the next step.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        IInTouchManager manager = SdkManagerProvider.getInTouchManager(app);
        manager.addNotificationIconsAndTitle(android.R.drawable.ic_menu_mylocation, 0, "Trip tracking", "trips", "Trips",
                NotificationManager.IMPORTANCE_LOW);
        new Config.Builder(app).setPriority(InTouch.BEACON_PRIORITY_FAST).build();
        manager.addTrackingStateListener(new TrackingStateObserver.OnTrackingStateChangeListener() {
            @Override
            public void onStart() {
                print("tracking started");
            }

            @Override
            public void onStop() {
                print("tracking stopped");
            }

            @Override
            public void onError(TrackingError error) {
                print("tracking error " + error.getCode() + ": " + error.getMessage());
            }
        });
        manager.addLocationStateChangeListener((location, isFake, isAccurate) ->
                print("location listener: " + location.getLatitude() + "," + location.getLongitude() + " mock=" + isFake + " accurate=" + isAccurate));
        // The first connection callback counts this down, whatever connected value it carries. The
        // await below reports true once that has happened within 20 seconds.
        CountDownLatch acknowledged = new CountDownLatch(1);
        SdkManagerProvider.getSdkManager(app).addInTouchConnectionObserver(connected -> {
            print("tracking server connection: " + connected);
            acknowledged.countDown();
        });

        // Each auth outcome adds one line. poll waits up to 20 seconds and prints null if neither
        // callback came.
        BlockingQueue<String> initialized = new LinkedBlockingQueue<>();
        manager.initialize("demo-client", "demo-secret", "Example phone", "example-device", "example-fcm-token", new IAuthListener() {
            @Override
            public void onSuccess(String entityId) {
                initialized.add("entity id " + entityId);
            }

            @Override
            public void onError(String reason, String errorCode, String errorDescription) {
                initialized.add("error " + reason + " " + errorCode + " " + errorDescription);
            }
        });
        print("initialize: " + initialized.poll(20, TimeUnit.SECONDS));

        manager.startTracking();
        // Robolectric records started services without running them. So the next started intent is
        // taken from the shadow, and the service is created here and given one start command with
        // flags 0 and start id 1.
        ServiceController<BeaconTrackerService> service = Robolectric.buildService(BeaconTrackerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Reads back the last notification the service put in the foreground, to show which title
        // and channel it carries.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        print("foreground notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " on channel " + notification.getChannelId());

        // A GPS fix with 8 m accuracy, stamped with the current time. simulateLocation hands it to
        // the listeners registered with the shadowed LocationManager.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.6139);
        fix.setLongitude(77.209);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Runs the main-thread work the fix posted before waiting on the connection latch.
        shadowOf(getMainLooper()).idle();
        print("frame acknowledged by the server: " + acknowledged.await(20, TimeUnit.SECONDS));

        manager.stopTracking();
        // destroy() runs the service's onDestroy through the controller that created it.
        service.destroy();
        print("isRunning: " + manager.isRunning());
    }

    /**
     * Sets a system property only when it has none, so a value given with -D on the command line
     * wins.
     */
    private static void setDefault(String property, String value) {
        if (System.getProperty(property) == null) {
            System.setProperty(property, value);
        }
    }

    private static void print(String line) {
        System.out.println("TrackingExample: " + line);
    }
}
