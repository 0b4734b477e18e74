package com.evtetro.sdk.tracking.core.model.createdevice;

/**
 * The device config returned by device registration.
 */
public class DeviceResponse {
    /**
     * Filled from the registration answer; the class has no setters.
     */
    private String entityId;
    /**
     * DESede key of the location frames, hex.
     */
    private String key;
    private String trackingCode;

    public String getEntityId() {
        return entityId;
    }

    public String getKey() {
        return key;
    }

    public String getTrackingCode() {
        return trackingCode;
    }
}
