package com.evtetro.sdk.tracking.core.model;

/**
 * A gyroscope reading passed to IStorageEngine.saveLocation.
 */
public class GyroSensorData {
}
