/*
 * Tests device registration and renaming through the tracking manager against the stub server. The
 * manager, stub, app, initialize and CLIENT_SECRET all come from TrackingTestBase, and initialize
 * returns the entity id on success or an "error" string. rename turns the asynchronous listener
 * into a blocking call, so each assertion sees the single callback result. The last test shows
 * that a rejected access token is renewed with the stored credentials and the original request
 * replayed without the caller noticing.
 */
package com.evtetro.sdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtetro.sdk.intouch.api.SecurityHelper;
import com.evtetro.sdk.intouch.callbacks.IUpdateDeviceListener;
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;
import com.evtetro.sdk.tracking.core.utils.CorePreference;
import com.google.gson.JsonObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InTouchManagerTest extends TrackingTestBase {

    @Test
    public void initializeRegistersTheDeviceAndStoresItsConfig() throws Exception {
        String entityId = initialize(CLIENT_SECRET);

        // The stub keeps what registration sent, so the device name and FCM token can be read back
        // by entity id.
        JsonObject device = stub.getDevice(entityId);
        assertEquals("Test phone", device.get("deviceName").getAsString());
        assertEquals("fcm-token-1", device.get("fcmToken").getAsString());
        DeviceResponse config = CorePreference.getInstance().getInitializationConfig(app);
        assertEquals(entityId, config.getEntityId());
        // The saved configuration holds the registered entity id and a key 48 characters long.
        assertEquals(48, config.getKey().length());
        assertTrue(manager.isInitialized());
    }

    @Test
    public void badCredentialsReportAccessDenied() throws Exception {
        // Bad credentials produce reason ACCESS_DENIED with code 401 and leave the manager
        // uninitialised.
        assertEquals("error ACCESS_DENIED 401", initialize("wrong-secret"));
        assertFalse(manager.isInitialized());
    }

    @Test
    public void updateDeviceNameRenamesTheRegisteredDeviceOrReportsTheError() throws Exception {
        String entityId = initialize(CLIENT_SECRET);

        assertEquals("renamed", rename(entityId, "Delivery van"));
        assertEquals("Delivery van", stub.getDevice(entityId).get("deviceName").getAsString());
        // Renaming an id the server does not know is reported as UNKNOWN_ISSUE with code 404.
        assertEquals("error UNKNOWN_ISSUE 404", rename("no-such-device", "Van"));
    }

    @Test
    public void aRejectedTokenIsRenewedWithTheStoredCredentialsAndTheCallReplayed() throws Exception {
        String entityId = initialize(CLIENT_SECRET);
        // The stored access token is overwritten with one the stub rejects, yet the rename below
        // still succeeds and takes effect.
        SecurityHelper.getInstance().setAccessToken(app, "expired-token");

        assertEquals("renamed", rename(entityId, "Van 2"));
        assertEquals("Van 2", stub.getDevice(entityId).get("deviceName").getAsString());
    }

    private String rename(String deviceId, String deviceName) throws InterruptedException {
        // Exactly one of the two callbacks is expected to add a value, and either may run on
        // another thread.
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        manager.updateDeviceName(deviceId, deviceName, new IUpdateDeviceListener() {
            @Override
            public void onSuccess() {
                result.add("renamed");
            }

            @Override
            public void onError(String reason, String errorCode, String errorDescription) {
                result.add("error " + reason + " " + errorCode);
            }
        });
        // Returns null after 20 seconds if neither callback fires, so a hang fails the assertion
        // instead of blocking the test.
        return result.poll(20, TimeUnit.SECONDS);
    }
}
