/*
 * Tests the tracking SDK from configuration through the foreground BeaconTrackerService to frames
 * received by the stub server, all on Robolectric's shadow system services. The tests share
 * TrackingTestBase's manager, stub server, trackingEvents list and nextLocationFrame. Location
 * permission is granted or withheld with grantLocation, and the service is started with
 * startTrackingService. Location fixes reach the service by simulated LocationManager updates, and
 * the main looper is idled by hand so that posted callbacks run. The offline test steers the SDK's
 * TCP port through the evtetro.tracking.port system property to simulate dropped and refused
 * connections. This shows that frames are kept in LocationDatabase until acknowledged and then
 * sent again in order.
 */
package com.evtetro.sdk.tracking;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtetro.sdk.intouch.InTouch;
import com.evtetro.sdk.tracking.base.SdkManagerProvider;
import com.evtetro.sdk.tracking.callbacks.ILocationUpdate;
import com.evtetro.sdk.tracking.callbacks.ISdkManager;
import com.evtetro.sdk.tracking.core.CoreConfig;
import com.evtetro.sdk.tracking.core.db.LocationDatabase;
import com.evtetro.sdk.tracking.core.db.vo.IndashParams;
import com.evtetro.sdk.tracking.core.model.autotrack.AutoTrackingConfig;
import com.evtetro.sdk.tracking.core.service.BeaconTrackerService;
import com.evtetro.sdk.tracking.core.utils.CorePreference;
import com.evtetro.sdk.tracking.core.utils.CoreUtils;
import com.evtetro.sdk.tracking.permission.LocationPermissionActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends TrackingTestBase {
    /**
     * Fine then coarse location, the order in which the permission screen requests them.
     */
    private static final String[] LOCATION_PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void configPresetsAndCustomTimesReachTheService() throws Exception {
        // The slow priority preset fills in the timings checked below, while a displacement set
        // explicitly on the builder (25) is kept.
        new Config.Builder(app).setPriority(InTouch.BEACON_PRIORITY_SLOW).setDisplacement(25).setAutoTrackingConfig(new AutoTrackingConfig()).build();
        CoreConfig preset = CorePreference.getInstance().getBeaconConfiguration(app);
        assertNotNull(preset.autoTrackingConfig);
        assertEquals(30, preset.beaconStandByTimeInMins);
        assertEquals(300, preset.locPoolingTimeMoving);
        assertFalse(preset.detectDrive);
        assertEquals(25, preset.displacement);

        // A CustomConfig overrides the preset, so detectDrive read back from the stored
        // configuration is now the value set here.
        new CustomConfig.Builder(app).setTimeWhileMovingInSec(7).setDefaultAccuracy(40).setDetectDrive(false).build();
        assertFalse(CorePreference.getInstance().getBeaconConfiguration(app).detectDrive);
        initialize(CLIENT_SECRET);
        grantLocation();
        startTrackingService();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // setTimeWhileMovingInSec(7) becomes a GPS request interval of 7 × 1000 = 7000 ms.
        assertEquals(7000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void startTrackingRunsTheForegroundServiceThatSendsEncryptedFixes() throws Exception {
        initialize(CLIENT_SECRET);
        grantLocation();
        new Config.Builder(app).setPriority(InTouch.BEACON_PRIORITY_FAST).build();
        // Supplies the icon, title and channel id that the foreground notification is expected to
        // carry.
        manager.addNotificationIconsAndTitle(android.R.drawable.ic_menu_compass, 0, "Trip tracking", "trips");
        List<String> heard = new CopyOnWriteArrayList<>();
        LocationChangeObserver.OnLocationStateChangeListener locations = (l, fake, accurate) -> heard.add("fix " + l.getLatitude() + " " + accurate);
        DeviceStateChangeObserver.OnDeviceStateChangeListener deviceState = new DeviceStateChangeObserver.OnDeviceStateChangeListener() {
            @Override
            public void isGprsAvailable(boolean available) {
                heard.add("data " + available);
            }

            @Override
            public void isGpsAvailable(boolean available) {
            }

            @Override
            public void onDeviceStateChange(int activity) {
                heard.add("activity " + activity);
            }
        };
        BlockingQueue<Boolean> connection = new LinkedBlockingQueue<>();
        InTouchConnectionObserver.OnConnectionStateChangeListener connectionListener = connection::add;
        manager.addLocationStateChangeListener(locations);
        manager.addDeviceStateChangeListener(deviceState);
        SdkManagerProvider.getSdkManager(app).addInTouchConnectionObserver(connectionListener);
        try {
            ServiceController<BeaconTrackerService> service = startTrackingService();
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("Trip tracking", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("trips", notification.getChannelId());
            // Starting the service reports exactly one "start" event to the tracking listener.
            assertEquals(List.of("start"), trackingEvents);

            Location fix = location(28.61, 77.2);
            fix.setTime(1_700_000_000_000L);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            // Listener callbacks are posted to the main looper, so they run only once it is idled.
            shadowOf(getMainLooper()).idle();
            // One fix produces, in this order: the location event flagged accurate, a
            // data-available event, and activity 0.
            assertEquals(List.of("fix 28.61 true", "data true", "activity 0"), heard);
            String frame = nextLocationFrame();
            // The frame carries the fix's coordinates and its own time, not the time at which it
            // was sent.
            assertTrue(frame, frame.contains("\"latitude\":28.61") && frame.contains("\"time\":1700000000000"));
            // A successful send reports the connection as up to the connection observer.
            assertEquals(Boolean.TRUE, connection.poll(20, TimeUnit.SECONDS));

            // Moving the main looper clock forward by one heartbeat period makes the service send
            // a heartbeat frame.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BeaconTrackerService.DEFAULT_HEART_BEAT));
            assertEquals("heartbeat", stub.frames.poll(20, TimeUnit.SECONDS));
        } finally {
            // Removes the listeners so they do not receive events from later tests.
            manager.removeLocationStateChangeListener(locations);
            manager.removeDeviceStateChangeListener(deviceState);
            SdkManagerProvider.getSdkManager(app).removeInTouchConnectionObserver(connectionListener);
        }
    }

    @Test
    public void startTrackingReportsMissingInitializationAndRefusedPermission() throws Exception {
        // Called before initialise, so it is reported as error 1.
        manager.startTracking();
        initialize(CLIENT_SECRET);
        new Config.Builder(app).setEnableRequestPermissionIfMissing(false).build();
        // Permission is missing and prompting is off, so this call reports error 3 and launches no
        // permission screen.
        manager.startTracking();

        assertEquals(List.of("error 1", "error 3"), trackingEvents);
        // Neither failure starts the service or any activity.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopTrackingStopsTheServiceAndTellsListeners() throws Exception {
        initialize(CLIENT_SECRET);
        grantLocation();
        ServiceController<BeaconTrackerService> service = startTrackingService();

        manager.stopTracking();
        // stopTracking asks the service to stop, and destroy runs its teardown, which clears the
        // notification flag checked below.
        service.destroy();

        assertEquals(BeaconTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(List.of("start", "stop"), trackingEvents);
        assertFalse(manager.isRunning());
        assertFalse(BeaconTrackerService.IS_SHOWING_NOTIFICATION);
    }

    @Test
    public void manualLocationIsSentAsAFrame() throws Exception {
        initialize(CLIENT_SECRET);

        // A manual fix is sent right away, even when tracking is not running.
        manager.setManualLocation(System.currentTimeMillis(), location(12.97, 77.59), false);

        String frame = nextLocationFrame();
        // The frame carries mode 3, not the mode used for service fixes.
        assertTrue(frame, frame.contains("\"latitude\":12.97") && frame.contains("\"mode\":3"));
    }

    @Test
    public void currentLocationReachesTheCallbackAndTheBroadcastAndIsSent() throws Exception {
        initialize(CLIENT_SECRET);
        grantLocation();
        // The current-location request is answered from this last known GPS fix.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(19.07, 72.87));
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Location location = intent.getParcelableExtra("com.evtetro.beacon.ACTIVITY_EXTRA_LOCATION");
                // The broadcast carries either a location or an error message, and the receiver
                // records whichever it gets.
                answers.add("broadcast " + (location == null ? intent.getStringExtra("com.evtetro.beacon.ACTIVITY_ERROR_MSG") : location.getLatitude()));
            }
        }, new IntentFilter("com.evtetro.beacon.BROADCAST_ACTION_LOCATION"));

        manager.getCurrentLocation(new ILocationUpdate() {
            @Override
            public void onLocationUpdate(Location location) {
                answers.add("callback " + location.getLatitude());
            }

            @Override
            public void onError(String message) {
                answers.add("error " + message);
            }
        });
        shadowOf(getMainLooper()).idle();
        // A second, one-time request through the SDK manager only broadcasts; it gets no callback.
        SdkManagerProvider.getSdkManager(app).getOneTimeLocationUpdate();
        shadowOf(getMainLooper()).idle();

        // The callback fires once and the broadcast twice, once for each request.
        assertEquals(List.of("callback 19.07", "broadcast 19.07", "broadcast 19.07"), List.copyOf(answers));
        assertTrue(nextLocationFrame().contains("\"latitude\":19.07"));
        // Each of the two requests also sends its own frame.
        assertTrue(nextLocationFrame().contains("\"latitude\":19.07"));
    }

    @Test
    public void framesStoredWhileOfflineOrServerDownAreSentAgainAndDeletedOnAcknowledgement() throws Exception {
        initialize(CLIENT_SECRET);
        grantLocation();
        LocationDatabase database = new LocationDatabase(app);
        // Opened before the SDK stores a frame: two helpers creating the table at once lose a frame
        awaitRecords(database, 0);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the first manual fix is stored, not sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.setManualLocation(1_000L, location(1.5, 2.5), true);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Port 0 lets the system pick a free port, and this server accepts connections but never
        // acknowledges a frame.
        try (ServerSocket dropping = new ServerSocket(0)) {
            // takes each connection and closes it without acknowledging the frame
            new Thread(() -> {
                try {
                    while (true) {
                        dropping.accept().close();
                    }
                } catch (IOException closed) {
                    // test over
                }
            }).start();
            System.setProperty("evtetro.tracking.port", String.valueOf(dropping.getLocalPort()));
            manager.setManualLocation(1_500L, location(2.5, 3.5), true);
            // The fix sent to the dropping server stays stored, so there are now two records.
            awaitRecords(database, 2);
        }
        // The socket is closed at once, so connections to its port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("evtetro.tracking.port", String.valueOf(closed.getLocalPort()));
        }
        manager.setManualLocation(2_000L, location(3.5, 4.5), true);
        awaitRecords(database, 3);
        // None of the three frames reached the stub server.
        assertNull(stub.frames.poll(1, TimeUnit.SECONDS));

        System.setProperty("evtetro.tracking.port", String.valueOf(stub.getTcpPort()));
        // Pointing back at the stub and starting tracking, then moving the clock 45 seconds, makes
        // the stored frames go out again.
        manager.startTracking();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(45));

        assertTrue(nextLocationFrame().contains("\"latitude\":1.5"));
        assertTrue(nextLocationFrame().contains("\"latitude\":2.5"));
        // Stored frames are sent again in the order they were saved: 1.5, then 2.5, then 3.5.
        assertTrue(nextLocationFrame().contains("\"latitude\":3.5"));
        // Every record is deleted once its frame is acknowledged.
        awaitRecords(database, 0);
        // the connection is back, so a new frame goes straight to the server
        manager.setManualLocation(3_000L, location(5.5, 6.5), true);
        assertTrue(nextLocationFrame().contains("\"latitude\":5.5"));
        awaitRecords(database, 0);
    }

    @Test
    public void coreUtilsSetsTheTimeOfDayAndRefusesTruncatedData() throws Exception {
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2026, Calendar.MARCH, 2, 15, 30, 0);
        Calendar nineInTheMorning = (Calendar) afternoon.clone();
        nineInTheMorning.set(Calendar.HOUR_OF_DAY, 9);
        nineInTheMorning.set(Calendar.MINUTE, 5);
        nineInTheMorning.set(Calendar.SECOND, 7);
        nineInTheMorning.set(Calendar.MILLISECOND, 0);
        // 9 × 3600 + 5 × 60 + 7 = 32707 seconds is taken as a time of day on the given date, which
        // gives 09:05:07. The milliseconds must also be cleared to 0, since the afternoon calendar
        // keeps those of the current time.
        assertEquals(nineInTheMorning.getTimeInMillis(), CoreUtils.getSelectedTimeInMillis(afternoon.getTime(), 9 * 3600 + 5 * 60 + 7, false));

        // Fifty copies of a 16-byte JSON object give 800 bytes, which compress well, so half of
        // the compressed data is cut off mid-stream.
        byte[] compressed = CoreUtils.compress("{\"latitude\":1.5}".repeat(50).getBytes(StandardCharsets.UTF_8));
        // on a thread of its own, so that a decompression that never ends fails the test
        FutureTask<byte[]> truncated = new FutureTask<>(() -> CoreUtils.decompress(Arrays.copyOf(compressed, compressed.length / 2)));
        Thread inflating = new Thread(truncated);
        // As a daemon, a decompression that never ends cannot keep the JVM running after the test.
        inflating.setDaemon(true);
        inflating.start();
        ExecutionException refused = assertThrows(ExecutionException.class, () -> truncated.get(10, TimeUnit.SECONDS));
        // The truncated input must fail with DataFormatException, wrapped in the
        // ExecutionException thrown by get.
        assertTrue(refused.getCause() instanceof DataFormatException);
    }

    @Test
    public void queriesAndHoldersAnswerForTheDevice() throws Exception {
        assertFalse(manager.isInitialized());
        // Before initialise there is no device id at all.
        assertNull(manager.getDeviceId());
        // The device id reported after initialise is read from ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        initialize(CLIENT_SECRET);
        grantLocation();
        manager.startTracking();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BeaconTrackerService.class);
        running.process = app.getPackageName();
        // isRunning is answered from the running services list, so the service is listed there by
        // hand.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));

        assertTrue(manager.isRunning());
        assertTrue(manager.isInitialized());
        assertEquals("a1b2c3d4", manager.getDeviceId());
        IndashParams params = new IndashParams();
        manager.setInDashParams(params);
        manager.setBleContent("sensor-7");
        ISdkManager sdkManager = SdkManagerProvider.getSdkManager(app);
        // The SDK manager hands back the very IndashParams object that was set.
        assertSame(params, sdkManager.getInDashParams());
        assertEquals("sensor-7", sdkManager.getBleContent());
    }

    @Test
    public void permissionScreenAsksThenStartsTrackingOrTakesTheFixOrReportsTheRefusal() throws Exception {
        initialize(CLIENT_SECRET);
        // Without permission, and with prompting left on, startTracking opens
        // LocationPermissionActivity instead of the service.
        manager.startTracking();
        Intent tracking = shadowOf(app).getNextStartedActivity();
        LocationPermissionActivity refused = Robolectric.buildActivity(LocationPermissionActivity.class, tracking).setup().get();
        // The screen asks for both location permissions in one request.
        assertEquals(List.of(LOCATION_PERMISSIONS), List.of(shadowOf(refused).getLastRequestedPermission().requestedPermissions));
        // A refusal is reported as error 3, and tracking does not start.
        refused.onRequestPermissionsResult(1, LOCATION_PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("error 3"), trackingEvents);

        grantLocation();
        LocationPermissionActivity granted = Robolectric.buildActivity(LocationPermissionActivity.class, tracking).setup().get();
        // Once permission is granted, the same intent starts tracking, then the screen finishes
        // and the service starts.
        granted.onRequestPermissionsResult(1, LOCATION_PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(granted.isFinishing());
        assertEquals(List.of("error 3", "start"), trackingEvents);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Polls up to 200 × 50 ms = 10 s for the record count to reach count, then asserts it, so a
     * timeout fails showing the actual count.
     */
    private static void awaitRecords(LocationDatabase database, int count) throws InterruptedException {
        for (int i = 0; i < 200 && database.getRecords().size() != count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, database.getRecords().size());
    }
}
