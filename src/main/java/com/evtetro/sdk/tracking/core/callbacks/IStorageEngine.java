package com.evtetro.sdk.tracking.core.callbacks;

import android.content.Context;
import android.location.Location;

import com.evtetro.sdk.tracking.core.model.AcceleroSensorData;
import com.evtetro.sdk.tracking.core.model.GyroSensorData;
import com.evtetro.sdk.tracking.core.model.TcpContent;

import java.util.ArrayList;

/**
 * Interface for the storage engine.
 *
 */
public interface IStorageEngine {

    /**
     * Initializes the storage engine.
     *
     * @param context the application context
     */
    void init(Context context);

    /**
     * Adds a record to the storage.
     *
     * @param tcpContent the TCP content to add
     */
    void addRecords(TcpContent tcpContent);

    /**
     * Schedules a storage operation.
     *
     * @param trackingDelay the scheduling delay
     */
    void schedule(int trackingDelay);

    /**
     * Stores one location together with its accuracy, source, sensor readings, tracking mode, last
     * trip status and battery level. The sensor values are boxed Floats and the battery level is
     * an Integer, so any of them may be null when that sensor or reading is not available.
     */
    void saveLocation(long timeInMillis, Location location, double[] accuracy, int locationSource, ArrayList<AcceleroSensorData> accelerometerSensorsData, ArrayList<GyroSensorData> gyroSensorData, Float barometer, Float temperature, Float lightSensor, Float proximityValues, int locationTrackingMode, double[] gravity, int lastTripStatus, Integer batteryLevel);

    /**
     * Removes a record identified by its time value, so the time acts as the record key.
     */
    void deleteRecord(long time);

    /**
     * Adds the location trip status to the storage engine.
     *
     * @param tripStatus the trip status to add
     */
    void addLocationTripStatus(int tripStatus);
}
