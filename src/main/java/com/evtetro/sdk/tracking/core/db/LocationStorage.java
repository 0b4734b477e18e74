/*
 * Process-wide IStorageEngine singleton; init must come first, since every other call goes through
 * the dao field set there. Locations are flattened to JSON with Gson and stored, and frames are
 * stored as records. Resending runs in two steps: a tick on the main looper checks the setting and
 * the network, then the disk executor reads all records and hands each to TcpController as offline
 * content.
 */
package com.evtetro.sdk.tracking.core.db;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.evtetro.sdk.tracking.core.AppExecutors;
import com.evtetro.sdk.tracking.core.callbacks.IStorageEngine;
import com.evtetro.sdk.tracking.core.db.dao.LocationDao;
import com.evtetro.sdk.tracking.core.db.vo.LocationModel;
import com.evtetro.sdk.tracking.core.db.vo.Records;
import com.evtetro.sdk.tracking.core.db.vo.SendLocationModel;
import com.evtetro.sdk.tracking.core.model.AcceleroSensorData;
import com.evtetro.sdk.tracking.core.model.GyroSensorData;
import com.evtetro.sdk.tracking.core.model.TcpContent;
import com.evtetro.sdk.tracking.core.service.TcpController;
import com.evtetro.sdk.tracking.core.utils.Connectivity;
import com.evtetro.sdk.tracking.core.utils.CorePreference;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The storage engine over SQLite (LocationDatabase). Frames that could not be sent are stored, and
 * while tracking is enabled they are put back on TcpController's queue every trackingDelay seconds
 * when the network is up; TcpController deletes each one the server acknowledges.
 */
public final class LocationStorage implements IStorageEngine {
    private static final LocationStorage instance = new LocationStorage();
    /**
     * Main-looper handler, so the resend ticks run on the UI thread and do only the cheap checks
     * there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the disk executor reads these while init may replace them from another
     * thread.
     */
    private volatile Context context;
    private volatile LocationDao dao;
    private int trackingDelay;
    private boolean beingSend;
    private long lastTimeSuccessfullySent;

    /**
     * Repeating tick: it reposts itself only while tracking stays enabled, so returning early ends
     * the cycle until schedule is called again. While context is still null the check is skipped
     * and the tick keeps going.
     */
    private final Runnable resendTick = new Runnable() {
        @Override
        public void run() {
            if (context != null && !CorePreference.getInstance().isBeaconEnabled(context)) {
                return;
            }
            sendStoredRecords();
            handler.postDelayed(this, trackingDelay * 1000L);
        }
    };

    private LocationStorage() {
    }

    public static LocationStorage getInstance() {
        return instance;
    }

    @Override
    public synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        // Comparing application contexts lets repeated init calls reuse the same database helper;
        // only a different context makes a new one.
        if (this.context != appContext) {
            this.context = appContext;
            dao = new LocationDatabase(appContext);
        }
    }

    @Override
    public void addRecords(TcpContent tcpContent) {
        dao.addRecord(new Records(tcpContent.getTime(), tcpContent.getType(), tcpContent.getCode(), tcpContent.getContent()));
    }

    /**
     * @param trackingDelay seconds between two tries to send the stored frames
     */
    @Override
    public void schedule(int trackingDelay) {
        this.trackingDelay = trackingDelay;
        // Removing first keeps a single tick chain, so calling schedule twice does not double the
        // rate; with 30, the first try comes after 30000 ms and repeats every 30000 ms.
        handler.removeCallbacks(resendTick);
        handler.postDelayed(resendTick, trackingDelay * 1000L);
    }

    @Override
    public void saveLocation(long timeInMillis, Location location, double[] accuracy, int locationSource, ArrayList<AcceleroSensorData> accelerometerSensorsData, ArrayList<GyroSensorData> gyroSensorData, Float barometer, Float temperature, Float lightSensor, Float proximityValues, int locationTrackingMode, double[] gravity, int lastTripStatus, Integer batteryLevel) {
        Map<String, Object> values = new HashMap<>();
        values.put("location", location);
        values.put("accuracy", accuracy);
        values.put("locationSource", locationSource);
        values.put("accelerometer", accelerometerSensorsData);
        values.put("gyroscope", gyroSensorData);
        values.put("barometer", barometer);
        values.put("temperature", temperature);
        values.put("light", lightSensor);
        values.put("proximity", proximityValues);
        values.put("trackingMode", locationTrackingMode);
        values.put("gravity", gravity);
        values.put("tripStatus", lastTripStatus);
        values.put("batteryLevel", batteryLevel);
        // Gson leaves out map entries whose value is null unless serializeNulls is set, so absent
        // sensor values add no key.
        dao.addLocation(new LocationModel(timeInMillis, new Gson().toJson(values)));
    }

    @Override
    public void deleteRecord(long time) {
        dao.deleteRecord(time);
    }

    @Override
    public void addLocationTripStatus(int tripStatus) {
        // A trip status alone is stored as a location row with the current time and a hand-built
        // object such as {"tripStatus":2}.
        dao.addLocation(new LocationModel(System.currentTimeMillis(), "{\"tripStatus\":" + tripStatus + "}"));
    }

    public List<SendLocationModel> getLocations() {
        return dao.getLocations();
    }

    public void locationSuccessfullySent(List<SendLocationModel> locations) {
        // Copied into a list of the base type for the DAO, which removes rows by their ids.
        dao.deleteLocations(new ArrayList<>(locations));
    }

    /**
     * Sends the stored frames again after delay seconds.
     */
    public void scheduleSendingLocation(int delay) {
        // One-shot post, separate from the repeating tick and not cancelled by schedule; it skips
        // the tracking-enabled check.
        handler.postDelayed(this::sendStoredRecords, delay * 1000L);
    }

    public void setBeingSend(boolean beingSend) {
        this.beingSend = beingSend;
    }

    public void setLastTimeSuccessfullySent(long lastTimeSuccessfullySent) {
        this.lastTimeSuccessfullySent = lastTimeSuccessfullySent;
    }

    private void sendStoredRecords() {
        Context context = this.context;
        // When offline or not yet initialised, this round is dropped; only the repeating tick, if
        // running, tries again.
        if (context == null || !Connectivity.isConnected(context)) {
            return;
        }
        // Reading and queuing run on the single disk thread, so rounds never overlap.
        AppExecutors.getInstance().diskIO().execute(() -> {
            TcpController controller = TcpController.getController();
            controller.init(context);
            for (Records record : dao.getRecords()) {
                controller.log(record.toOfflineContent());
            }
        });
    }
}
