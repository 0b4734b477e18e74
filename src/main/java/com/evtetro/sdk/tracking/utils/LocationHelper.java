package com.evtetro.sdk.tracking.utils;

import android.content.Context;
import android.location.Location;

import com.evtetro.sdk.tracking.core.AppExecutors;
import com.evtetro.sdk.tracking.core.db.LocationStorageProvider;
import com.evtetro.sdk.tracking.core.db.vo.SendLocationModelTcp;
import com.evtetro.sdk.tracking.core.model.TcpContent;
import com.evtetro.sdk.tracking.core.utils.CoreUtils;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/**
 * Builds the location frames that TcpController sends and stores the ones it cannot send.
 */
public final class LocationHelper {
    private static final String TOPIC_BEACON_ANDROID = "beacon_android";

    private LocationHelper() {
    }

    public static String getTOPIC_BEACON_ANDROID() {
        return TOPIC_BEACON_ANDROID;
    }

    /**
     * The location is null for a record that only reports an event (no fix, permission denied).
     */
    public static SendLocationModelTcp addLocation(Context context, long timeInMillis, Location location, double[] acceleration,
                                                   int satellites, Float proximity, Float pressure, Float temperature,
                                                   Float light, int mode, double[] gyroscope, int tripType,
                                                   Integer locationPermission, Integer greenDriveType) {
        SendLocationModelTcp model = new SendLocationModelTcp();
        model.time = timeInMillis;
        // Without a location the position fields keep the model's defaults, and the record still
        // carries the time, the sensor values and the mode.
        if (location != null) {
            model.latitude = location.getLatitude();
            model.longitude = location.getLongitude();
            model.accuracy = location.getAccuracy();
            model.speed = location.getSpeed();
            model.bearing = location.getBearing();
            model.altitude = location.getAltitude();
            model.provider = location.getProvider();
        }
        model.satellites = satellites;
        // The arrays are stored by reference and not copied, so a later change to them shows in
        // the model.
        model.acceleration = acceleration;
        model.gyroscope = gyroscope;
        model.proximity = proximity;
        model.pressure = pressure;
        model.temperature = temperature;
        model.light = light;
        model.mode = mode;
        model.tripType = tripType;
        model.locationPermission = locationPermission;
        model.greenDriveType = greenDriveType;
        return model;
    }

    /**
     * The model's JSON, compressed and DESede-encrypted with the device key (hex), as hex text; null
     * when it cannot be encrypted.
     */
    public static String getBeaconPayloadBytes(SendLocationModelTcp model, String key) {
        // The order is fixed: JSON, then UTF-8 bytes, then compression, then encryption.
        // Compressing after encryption would gain nothing, because ciphertext does not compress.
        byte[] encrypted = CoreUtils.encrypt(CoreUtils.compress(new Gson().toJson(model).getBytes(StandardCharsets.UTF_8)),
                CoreUtils.getSecretKey(key));
        // Hex doubles the length. For example, 40 encrypted bytes become 80 characters.
        return encrypted == null ? null : CoreUtils.bytesToHex(encrypted);
    }

    /**
     * Stores a frame to be sent again by the storage engine's schedule.
     */
    public static void addToDb(TcpContent tcpContent) {
        // The write runs on the disk executor, so this returns before the record is stored.
        AppExecutors.getInstance().diskIO().execute(() -> LocationStorageProvider.getStorageEngine().addRecords(tcpContent));
    }
}
