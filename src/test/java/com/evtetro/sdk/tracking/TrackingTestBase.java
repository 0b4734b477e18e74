/*
 * Prepares every tracking test against one local back-end stub. The stub is started once and kept
 * for the whole JVM. Before each test, system properties point the SDK's HTTP and TCP endpoints at
 * the stub's ports, and cached statics are nulled by reflection so no state carries over from an
 * earlier test. WorkManager is set to run synchronously, and a listener records tracking state
 * changes as strings. After each test the listener is removed, and any initialized TCP controller
 * is stopped and its static reference cleared. Helpers run initialize with a bounded wait, build
 * the tracker service from the intent the SDK started, and read location frames from the stub.
 */
package com.evtetro.sdk.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evtetro.sdk.intouch.api.RetrofitApiClient;
import com.evtetro.sdk.intouch.callbacks.IAuthListener;
import com.evtetro.sdk.intouch.callbacks.IInTouchManager;
import com.evtetro.sdk.stub.TrackingBackendStub;
import com.evtetro.sdk.tracking.base.SdkManagerProvider;
import com.evtetro.sdk.tracking.core.service.BeaconTrackerService;
import com.evtetro.sdk.tracking.core.service.TcpController;
import com.evtetro.sdk.tracking.core.utils.CorePreference;
import com.evtetro.sdk.tracking.utils.TrackingError;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Shared set-up of the tracking tests: one back-end stub on free ports of 127.0.0.1 that the SDK is
 * pointed at by system property, the SDK's process-wide singletons cleared before each test, and a
 * tracking state listener that records what it hears.
 */
public abstract class TrackingTestBase {
    /**
     * The stub is built with this pair. initialize always sends CLIENT_ID with the caller's
     * secret, so passing a different secret drives the error path.
     */
    protected static final String CLIENT_ID = "test-client";
    protected static final String CLIENT_SECRET = "test-secret";
    /**
     * Static and created lazily in setUpSdk, so one stub serves every test in the JVM. Only its
     * frame queue is reset per test.
     */
    protected static TrackingBackendStub stub;
    protected Application app;
    protected IInTouchManager manager;
    /**
     * A copy-on-write list, so entries added by listener calls made off the test thread can still
     * be read safely by the test.
     */
    protected final List<String> trackingEvents = new CopyOnWriteArrayList<>();
    /**
     * Appends "start", "stop" or "error <code>" in the order the SDK reports them. Tests compare
     * trackingEvents against these exact strings.
     */
    private final TrackingStateObserver.OnTrackingStateChangeListener trackingListener = new TrackingStateObserver.OnTrackingStateChangeListener() {
        @Override
        public void onStart() {
            trackingEvents.add("start");
        }

        @Override
        public void onStop() {
            trackingEvents.add("stop");
        }

        @Override
        public void onError(TrackingError error) {
            trackingEvents.add("error " + error.getCode());
        }
    };

    @Before
    public void setUpSdk() throws Exception {
        // Ports of 0 are passed to start. The real ports are always read back from the stub
        // afterwards instead of being fixed.
        if (stub == null) {
            stub = new TrackingBackendStub(CLIENT_ID, CLIENT_SECRET);
            stub.start(0, 0);
        }
        // Both HTTP base URLs share the stub's one HTTP port. The first ends in "/api/" and the
        // second is the server root; tracking uses the separate TCP port.
        System.setProperty("evtetro.outpost.url", "http://127.0.0.1:" + stub.getHttpPort() + "/api/");
        System.setProperty("evtetro.intouch.url", "http://127.0.0.1:" + stub.getHttpPort() + "/");
        System.setProperty("evtetro.tracking.host", "127.0.0.1");
        System.setProperty("evtetro.tracking.port", String.valueOf(stub.getTcpPort()));
        // These statics must be cleared before getInTouchManager runs below, so that what it
        // returns is not built from an earlier test's state.
        setStatic(Class.forName("com.evtetro.sdk.tracking.base.SdkManagerImpl"), "sdkManager", null);
        setStatic(CorePreference.class, "sharedPref", null);
        setStatic(RetrofitApiClient.class, "retrofit", null);
        setStatic(RetrofitApiClient.class, "atlasOkHttpClient", null);
        // A public static flag that would otherwise keep its value from the previous test.
        BeaconTrackerService.IS_SHOWING_NOTIFICATION = false;
        app = ApplicationProvider.getApplicationContext();
        // With SynchronousExecutor, enqueued work runs inline. startTrackingService depends on
        // this, because it expects the start worker's service intent to be recorded already when
        // startTracking returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        manager = SdkManagerProvider.getInTouchManager(app);
        // Added per test and removed in stopSdk, so the same listener is never registered twice on
        // a reused manager.
        manager.addTrackingStateListener(trackingListener);
        // Drops frames left from the previous test, so nextLocationFrame sees only this test's
        // traffic.
        stub.frames.clear();
    }

    @After
    public void stopSdk() throws Exception {
        manager.removeTrackingStateListener(trackingListener);
        // The private static controller is read reflectively. It is stopped only when it exists
        // and reports initialized. The static is nulled in every case.
        Field field = TcpController.class.getDeclaredField("controller");
        field.setAccessible(true);
        TcpController controller = (TcpController) field.get(null);
        Field initialized = TcpController.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        if (controller != null && initialized.getBoolean(controller)) {
            controller.stop();
        }
        field.set(null, null);
    }

    /**
     * Runs initialize against the stub; the entity id, or "error <reason> <code>".
     */
    protected String initialize(String clientSecret) throws InterruptedException {
        // Hands the callback's result to the test thread. poll waits up to 20 s and returns null
        // if neither callback fires, so a hung initialize shows up as a null result.
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        manager.initialize(CLIENT_ID, clientSecret, "Test phone", "device-code-1", "fcm-token-1", new IAuthListener() {
            @Override
            public void onSuccess(String entityId) {
                result.add(entityId);
            }

            @Override
            public void onError(String reason, String errorCode, String errorDescription) {
                // errorDescription is dropped. Tests match only on the reason and code, for
                // example "error <reason> <code>".
                result.add("error " + reason + " " + errorCode);
            }
        });
        return result.poll(20, TimeUnit.SECONDS);
    }

    protected void grantLocation() {
        // Grants fine and coarse location through Robolectric's application shadow, so the SDK's
        // permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * startTracking, then creates the service from the intent the start worker sent.
     */
    protected ServiceController<BeaconTrackerService> startTrackingService() {
        manager.startTracking();
        // This is the intent the start worker already passed to startService. It can be null if
        // nothing was started.
        Intent intent = shadowOf(app).getNextStartedService();
        // create() is called before startCommand, matching the platform order. The flags are 0 and
        // the start id is 1.
        return Robolectric.buildService(BeaconTrackerService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The next frame line the stub printed, skipping heartbeats.
     */
    protected String nextLocationFrame() throws InterruptedException {
        String line;
        do {
            // Each poll waits up to 20 s. "heartbeat" lines are skipped, and a null from a timeout
            // ends the loop and is returned as is.
            line = stub.frames.poll(20, TimeUnit.SECONDS);
        } while (line != null && line.equals("heartbeat"));
        return line;
    }

    protected static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Every location gets a fixed 5 m accuracy and the current wall-clock time.
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Works only for static fields, because the receiver passed to set is null. Private fields are
     * made accessible first.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
