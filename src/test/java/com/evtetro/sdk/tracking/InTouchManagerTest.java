package com.evtetro.sdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;
import com.evtetro.sdk.tracking.core.utils.CorePreference;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InTouchManagerTest extends TrackingTestBase {

    @Test
    public void initializeRegistersTheDeviceAndStoresItsConfig() throws Exception {
        String entityId = initialize(CLIENT_SECRET);

        JsonObject device = stub.getDevice(entityId);
        assertEquals("Test phone", device.get("deviceName").getAsString());
        assertEquals("fcm-token-1", device.get("fcmToken").getAsString());
        DeviceResponse config = CorePreference.getInstance().getInitializationConfig(app);
        assertEquals(entityId, config.getEntityId());
        assertEquals(48, config.getKey().length());
        assertTrue(manager.isInitialized());
    }

    @Test
    public void badCredentialsReportAccessDenied() throws Exception {
        assertEquals("error ACCESS_DENIED 401", initialize("wrong-secret"));
        assertFalse(manager.isInitialized());
    }
}
