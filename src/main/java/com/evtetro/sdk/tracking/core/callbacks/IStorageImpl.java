/*
 * Declares a storage engine with the same methods as IStorageEngine, except that the scheduling
 * method is named scheduler rather than schedule, so one class implementing both needs both.
 */
package com.evtetro.sdk.tracking.core.callbacks;

import android.content.Context;
import android.location.Location;

import com.evtetro.sdk.tracking.core.model.AcceleroSensorData;
import com.evtetro.sdk.tracking.core.model.GyroSensorData;
import com.evtetro.sdk.tracking.core.model.TcpContent;

import java.util.ArrayList;

/**
 * The {@code IStorageImpl} interface represents a storage engine.
 */
public interface IStorageImpl {

    void init(Context context);

    void addRecords(TcpContent tcpContent);

    void scheduler(int trackingDelay);

    /**
     * The sensor readings and battery level are boxed types, so unlike the primitive arguments
     * they can be passed as null.
     */
    void saveLocation(long timeInMillis, Location location, double[] accuracy, int locationSource, ArrayList<AcceleroSensorData> accelerometerSensorsData, ArrayList<GyroSensorData> gyroSensorData, Float barometer, Float temperature, Float lightSensor, Float proximityValues, int locationTrackingMode, double[] gravity, int lastTripStatus, Integer batteryLevel);

    void deleteRecord(long time);

    void addLocationTripStatus(int lastTripStatus);
}
