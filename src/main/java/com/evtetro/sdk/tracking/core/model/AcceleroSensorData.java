package com.evtetro.sdk.tracking.core.model;

/**
 * An accelerometer reading passed to IStorageEngine.saveLocation.
 */
public class AcceleroSensorData {
}
