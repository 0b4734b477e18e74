/*
 * Runs as a sticky Android service, optionally in the foreground, that gathers location fixes
 * along with the latest readings of the enabled motion and environment sensors, and passes each
 * bundle to TcpController.sendLocationContent. onCreate loads the beacon configuration once and
 * then picks a schedule. When Google Play Services is available, it starts activity recognition,
 * whose local broadcasts drive handleUserActivity to switch between a moving interval and a
 * standby interval. Otherwise, or in driving mode, it requests one fixed interval. A main-looper
 * heartbeat repeats every two minutes, and a location failure arms a 40-second timeout that sends
 * a record with no fix. Sensor callbacks only overwrite shared fields, which every later send
 * reads as they stand at that moment.
 */
package com.evtetro.sdk.tracking.core.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evtetro.sdk.bleplugin.BleScanResultCallback;
import com.evtetro.sdk.bleplugin.BluetoothLEScanHelper;
import com.evtetro.sdk.tracking.DeviceStateChangeObserver;
import com.evtetro.sdk.tracking.LocationChangeObserver;
import com.evtetro.sdk.tracking.base.SdkManagerProvider;
import com.evtetro.sdk.tracking.core.CoreConfig;
import com.evtetro.sdk.tracking.core.activityrecognization.RecognitionEngine;
import com.evtetro.sdk.tracking.core.activityrecognization.RecognitionEngineProvider;
import com.evtetro.sdk.tracking.core.location.LocationEngine;
import com.evtetro.sdk.tracking.core.location.LocationEngineCallback;
import com.evtetro.sdk.tracking.core.location.LocationEngineProvider;
import com.evtetro.sdk.tracking.core.location.LocationEngineRequest;
import com.evtetro.sdk.tracking.core.location.LocationEngineResult;
import com.evtetro.sdk.tracking.core.utils.Connectivity;
import com.evtetro.sdk.tracking.core.utils.CorePreference;
import com.evtetro.sdk.tracking.core.utils.CoreUtils;
import com.evtetro.sdk.tracking.core.utils.LogsUtils;
import com.evtetro.sdk.tracking.core.utils.PhoneStateUtils;
import com.evtetro.sdk.tracking.core.utils.Utils;
import com.evtetro.sdk.tracking.utils.GnssSatelliteCountHelper;
import com.evtetro.sdk.tracking.utils.PhoneStateAndroidSUtils;
import com.evtetro.sdk.tracking.utils.SatelliteCountUtils;
import com.evtetro.sdk.tracking.utils.Trace;

import java.util.Locale;

public class BeaconTrackerService extends Service implements SensorEventListener {
    /**
     * Heartbeat period in milliseconds: 1000 * 60 * 2 = 120,000 ms, so scheduleNextHeartBeat
     * re-posts the heartbeat every two minutes.
     */
    public static final long DEFAULT_HEART_BEAT = 1000 * 60 * 2;
    private static final boolean isTrace = false;
    /**
     * Zero, used both as the activity-recognition interval in setActivityRecognizer and as the
     * displacement of the fallback location request in onCreate.
     */
    public static final int DEFAULT_ACTIVITY_SCHEDULER_TIME = 0;
    /**
     * Static so it can be read without a service instance; it is set only when onStartCommand
     * actually goes foreground and is cleared in onDestroy.
     */
    public static boolean IS_SHOWING_NOTIFICATION = false;
    /**
     * Starts at -1 until a fix updates it. It is sent as-is in records without a fix, and it is
     * passed back to SatelliteCountUtils as the previous value when a new fix is read.
     */
    public static int totalSatelliteInFix = -1;
    /**
     * Delay of 40,000 ms between a location failure and the record with no fix that
     * networkTimeOutRunnable sends.
     */
    public static final int GPS_TIMEOUT = 1000 * 40;
    SensorManager _sensorManager;
    /**
     * Boxed Float values stay null until the matching sensor reports, so an absent or disabled
     * sensor is sent as null rather than zero.
     */
    Float mPressure, mTemperature, mLight, mProximity;
    /**
     * Wall-clock time of the latest location request, set by both request builders;
     * handleUserActivity compares its age with the standby boundary.
     */
    private long mLastRequestTime = 0;
    /**
     * Latest gyroscope x, y, z, overwritten in place by onSensorChanged and read by every send
     * call in this class.
     */
    double[] gyroReading = new double[3];
    private BleScanResultCallback bleScanResultCallback = null;
    private LocationManager mLocationManager;
    /**
     * Raw time of the previous fix; the location callback compares each new fix's time with it to
     * detect a repeated timestamp.
     */
    private long latestUpdate;
    private Location mLastLocation = null;
    private LocationEngine mFusedLocationClient;

    /**
     * Holds only the network timeout, so stopLocationUpdate can clear all of its messages without
     * touching the heartbeat.
     */
    Handler networkTimeOutHandler = new Handler(Looper.getMainLooper());
    /**
     * True while updates are meant to be active. Both request builders stop the current updates
     * first when it is set, and the location callback drops results and removes updates when it is
     * clear.
     */
    boolean fetchingLocation = false;
    private CoreConfig mCoreConfig;
    /**
     * Latest accelerometer x, y, z, sent with every location record.
     */
    double[] acceleration = new double[3];
    double[] accelerationLinear = new double[3];
    double[] gravity = new double[3];
    /**
     * The raw activity id from the most recent handleUserActivity call; it is stored even in
     * driving mode and sent with every record.
     */
    private int actualUserActivity;

    Handler activityRecognizerHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by scheduleNextHeartBeat and checked for null in onDestroy.
     */
    Handler heartBeatHandler = null;

    /**
     * Wall-clock time when the moving interval was last applied; for timeBetweenMovementsInMillis
     * after it, activity changes do not trigger a new request.
     */
    private long lastMovingTime = 0;

    protected ActivityDetectionBroadcastReceiver mBroadcastReceiver;
    private RecognitionEngine mRecognitionEngine;
    /**
     * The collapsed activity (0 for moving, 3 for stationary) from the previous handleUserActivity
     * call, compared with the next one.
     */
    private int lastUserActivity;

    private static void Debug(String msg) {
        LogsUtils.d(msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The configuration is read once here and never reassigned in this class, so every branch
        // below and in later callbacks uses this snapshot.
        mCoreConfig = CorePreference.getInstance().getBeaconConfiguration(getApplicationContext());
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Register the satellite count listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ActivityCompat.checkSelfPermission(
                getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            GnssSatelliteCountHelper.registerGpsSatelliteListener(mLocationManager);
        }
        // TcpController is initialised before anything can send, because sendLastKnownLocation
        // below may send a record right away.
        TcpController.getController().init(getApplicationContext());

        if (mCoreConfig.isPhoneStateListenerRequired) {
            LogsUtils.d("PhoneSensor:- true");
            // API 31 and newer use the separate listener helper; older versions use
            // PhoneStateUtils.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PhoneStateAndroidSUtils.startListen(this);
            } else {
                PhoneStateUtils.startListen(this);
            }
        }
        Debug("Service created");
        // Both engines must exist before sendLastKnownLocation and the request builders run,
        // because those dereference mFusedLocationClient without a null check.
        mFusedLocationClient = LocationEngineProvider.getBestLocationEngine(this);
        mRecognitionEngine = RecognitionEngineProvider.getBestRecognitionEngine(this);

        // Reports the cached fix at once, before any new request has delivered.
        sendLastKnownLocation();
        getBleUpdate();

        // The && chain short-circuits, so GoogleApiAvailability is only queried when both Play
        // Services classes are on the classpath.
        if (Utils.isOnClasspath("com.google.android.gms.location.LocationServices") && Utils.isOnClasspath("com" +
                ".google.android.gms.common.GoogleApiAvailability") && GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(
                getApplicationContext()) == ConnectionResult.SUCCESS) {
            scheduleNextHeartBeat();
            setActivityRecognizer();
            Debug("Start Google Play location request");
            if (mCoreConfig.isDrivingMode) {
                Debug("Service isDrivingMode");
                setLocationForDrivingMode();
            } else {
                // A manual call with activity 0 counts as moving, so the moving interval applies
                // at start; isFirstTime is still true, so the unchanged-activity gate is skipped.
                handleUserActivity(0, true);
            }

        } else {
            Debug("Start non Google Play location request");
            if (mCoreConfig.isDrivingMode) {
                setLocationForDrivingMode();
                Debug("Service isDrivingMode");
            } else {
                // With no activity recognition, this moving interval with zero displacement stays
                // in place for the life of the service.
                setLocationModeAccuracy(mCoreConfig.locPoolingTimeMoving, DEFAULT_ACTIVITY_SCHEDULER_TIME);
            }
            scheduleNextHeartBeat();
        }
        // Sensors are registered last, so records sent earlier carry null or zero sensor values.
        regSensor(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag first means any late location callback removes updates instead of
        // sending.
        fetchingLocation = false;
        stopLocationUpdate();
        activityRecognizerHandler.removeCallbacksAndMessages(null);
        if (heartBeatHandler != null)
            heartBeatHandler.removeCallbacksAndMessages(null);
        if (mRecognitionEngine != null)
            mRecognitionEngine.removeActivityUpdates();
        unregisterActivityBroadcast();
        unRegSensor();

        Debug("Service destroyed");
        removeBle();
        IS_SHOWING_NOTIFICATION = false;
        // Unregister the satellite count listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GnssSatelliteCountHelper.unRegisterGpsSatelliteListener(mLocationManager);
        }
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    /**
     * Cancels any pending network timeout as well as location updates, so a failure reported just
     * before a stop never sends a record with no fix. It is a no-op for the update removal when
     * the client or callback is null.
     */
    void stopLocationUpdate() {
        Debug("stopLocationUpdate");
        networkTimeOutHandler.removeCallbacksAndMessages(null);
        if (mFusedLocationClient != null && mLocationCallback != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        fetchingLocation = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Goes foreground with id 1002 only when the helper returns a notification; START_STICKY asks
     * the system to recreate the service after it is killed. Every start command repeats
     * startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = NotificationHelper.getNotificationHelper().getNotification
                (getApplicationContext());
        if (notification != null) {
            startForeground(1002, notification);
            IS_SHOWING_NOTIFICATION = true;
        }
        return START_STICKY;
    }

    /**
     * Posted by setNetworkTimeout and removed by stopLocationUpdate; when it fires, it reports the
     * absence of a fix.
     */
    Runnable networkTimeOutRunnable = () -> {
        Debug("Network Timeout");
        sendNoLocation();
    };

    /**
     * Sends a record with a null location stamped with the current time. It does nothing when
     * sending to the server is disabled. When neither fine nor coarse permission is granted, the
     * record carries EVENT_LOCATION_PERMISSION_DENIED; otherwise it carries no event. Exceptions
     * are printed and swallowed.
     */
    private void sendNoLocation() {
        Debug("sendLastKnownLoc");
        if (!mCoreConfig.isLocationSendToServer) {
            return;
        }
        try {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                TcpController.getController().sendLocationContent(System.currentTimeMillis(), null, acceleration,
                        totalSatelliteInFix,
                        mProximity, mPressure, mTemperature, mLight, actualUserActivity,
                        gyroReading, 1, CoreUtils.EVENT_LOCATION_PERMISSION_DENIED, null, mCoreConfig.isLocationSendToServer);
                writeLog(null, false, "sendNoLocation");
                return;
            }

            TcpController.getController().sendLocationContent(System.currentTimeMillis(), null, acceleration,
                    totalSatelliteInFix,
                    mProximity, mPressure, mTemperature, mLight, actualUserActivity,
                    gyroReading, 1, null, null, mCoreConfig.isLocationSendToServer);
            writeLog(null, true, "sendNoLocation");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from the location callback's onFailure. Clearing earlier messages first keeps at
     * most one timeout pending, so repeated failures push the report back by another 40 seconds
     * each time.
     */
    void setNetworkTimeout() {
        Debug("setNetworkTimeout");
        fetchingLocation = true;
        networkTimeOutHandler.removeCallbacksAndMessages(null);
        networkTimeOutHandler.postDelayed(networkTimeOutRunnable, GPS_TIMEOUT);
    }

    /**
     * The interval is in seconds and is converted to milliseconds. For example,
     * locPoolingTimeMoving 30 gives 30 * 1000 = 30,000 ms, and a 15-minute standby gives 15 * 60 =
     * 900 s, which is 900,000 ms. The fastest interval is fixed at 100 ms.
     */
    private void setLocationModeAccuracy(long locationRequestInterval, int displacement) {
        try {
            LogsUtils.d("setLocationModeAccuracy:- " + locationRequestInterval + ":" + mCoreConfig.displacement);
            // Removing the active request first keeps mLocationCallback registered only once, and
            // also drops any pending network timeout.
            if (fetchingLocation)
                stopLocationUpdate();

            mLastRequestTime = System.currentTimeMillis();
            LocationEngineRequest request = new LocationEngineRequest.Builder(locationRequestInterval * DateUtils.SECOND_IN_MILLIS).setFastestInterval(100).setDisplacement(displacement).setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).build();
            mFusedLocationClient.requestLocationUpdates(request, mLocationCallback, Looper.getMainLooper());
            fetchingLocation = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a fixed 5,000 ms interval with high accuracy and no displacement, ignoring the
     * configured intervals; handleUserActivity returns early in driving mode, so this request is
     * never replaced while the service runs.
     */
    private void setLocationForDrivingMode() {
        try {
            if (fetchingLocation)
                stopLocationUpdate();

            mLastRequestTime = System.currentTimeMillis();
            LocationEngineRequest request = new
                    LocationEngineRequest.Builder((5 * 1000L)).setFastestInterval(100).setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).build();
            mFusedLocationClient.requestLocationUpdates(request, mLocationCallback, Looper.getMainLooper());
            fetchingLocation = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered through LocalBroadcastManager, so only in-process broadcasts reach it; each one
     * feeds handleUserActivity as a non-manual call.
     */
    public class ActivityDetectionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Defaults to 4 (unknown activity) when no extra is present
                int mostProbableActivity = intent.getIntExtra("com.evtetro.beacon.ACTIVITY_EXTRA", 4);
                handleUserActivity(mostProbableActivity, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles each location in a batch in order: it refreshes the satellite count, picks the
     * timestamp, notifies LocationChangeObserver with the mock and accuracy flags, and sends the
     * record. Connectivity, GPS state and the activity are reported once per batch, after the
     * loop.
     */
    private final LocationEngineCallback<LocationEngineResult> mLocationCallback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult locationResult) {
            Debug(String.format(Locale.getDefault(), "Total Locations %d", locationResult.getLocations().size()));
            // An empty batch returns before the device-state reports at the end.
            if (locationResult.getLocations().size() < 1)
                return;

            // Results that arrive after a stop are dropped, and updates are removed again.
            if (!fetchingLocation) {
                Debug("This should not be called, Stopped fetching locations");
                stopLocationUpdate();
                return;
            }

            for (int i = 0; i < locationResult.getLocations().size(); i++) {
                Location latestLocation = locationResult.getLocations().get(i);
                // Below API 24 the count comes from LocationManager; from API 24 on, it comes from
                // the fix, with the previous count passed as the fallback.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    totalSatelliteInFix = SatelliteCountUtils.getSatelliteCount(mLocationManager);
                else
                    totalSatelliteInFix = SatelliteCountUtils.getSatelliteCount(latestLocation, totalSatelliteInFix);
                Debug("onLocationChanged, latestUpdate == " + latestUpdate + " Location = " + latestLocation.toString());
                long locationTime = latestLocation.getTime();
                long fixTime;
                // A new fix keeps its own time. A fix whose time equals the previous fix's time
                // is stamped with the current wall clock instead.
                if (locationTime == latestUpdate) {
                    fixTime = System.currentTimeMillis();
                } else {
                    fixTime = locationTime;
                }
                LocationChangeObserver.getInstance().onLocationStateChange(latestLocation,
                        Utils.checkMockLocations(getApplicationContext(), latestLocation),
                        Utils.isAccurateLocation(latestLocation, mCoreConfig.defaultAccuracy));
                TcpController.getController().sendLocationContent(fixTime, latestLocation, acceleration,
                        SatelliteCountUtils.getSatelliteCount(latestLocation, totalSatelliteInFix),
                        mProximity, mPressure, mTemperature, mLight, actualUserActivity,
                        gyroReading, 1, null, null, mCoreConfig.isLocationSendToServer);
                writeLog(latestLocation, true, "success");

                // The raw fix time is stored rather than fixTime, so fixes that keep repeating one
                // timestamp keep matching. For example, three fixes all timed 1000 send 1000
                // first, then the wall clock twice.
                latestUpdate = locationTime;
                mLastLocation = latestLocation;
            }

            DeviceStateChangeObserver.getInstance().isGprsAvailable(Connectivity.isConnected(getApplicationContext()));
            DeviceStateChangeObserver.getInstance().isGpsAvailable(CoreUtils.isLocationEnabled(getApplicationContext()));
            DeviceStateChangeObserver.getInstance().onDeviceStateChange(actualUserActivity);
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            Debug("onFailure");
            setNetworkTimeout();
            writeLog(null, true, "onFailure");
        }
    };

    private void writeFullLog() {
    }

    private static void writeLog(Location latestLocation, boolean locPermission, String event) {
    }


    /**
     * Copies the event values into the shared fields, so the latest event of each type wins and
     * nothing is averaged. Null events and unhandled sensor types leave every field unchanged.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            acceleration[0] = event.values[0];
            acceleration[1] = event.values[1];
            acceleration[2] = event.values[2];
        } else if (event != null && event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            gyroReading[0] = event.values[0];
            gyroReading[1] = event.values[1];
            gyroReading[2] = event.values[2];
        } else if (event != null && event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
            mTemperature = event.values[0];
        } else if (event != null && event.sensor.getType() == Sensor.TYPE_LIGHT) {
            mLight = event.values[0];
        } else if (event != null && event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            mPressure = event.values[0];
        } else if (event != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            mProximity = event.values[0];
        } else if (event != null && event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            accelerationLinear[0] = event.values[0];
            accelerationLinear[1] = event.values[1];
            accelerationLinear[2] = event.values[2];
        } else if (event != null && event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            gravity[0] = event.values[0];
            gravity[1] = event.values[1];
            gravity[2] = event.values[2];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /*
     *   SENSOR REGISTRATION AND UNREGISTRATION
     * */
    private void regSensor(Context context) {
        // Each sensor is registered at SENSOR_DELAY_NORMAL only when its config flag is set; all
        // except the accelerometer also need the device to have the sensor. An exception stops the
        // remaining registrations, and the ones already made stay active.
        try {
            _sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (_sensorManager != null) {
                Sensor mAccelerometerSensor = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        mGyroMeterSensor = _sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        mBarometerSensor = _sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
                        mProximitySensor = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                        mTemperatureSensor = _sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE),
                        mLightSensor = _sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),
                        mLinearAccelerationSensor = _sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                        mGravitySensor = _sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

                if (mCoreConfig.isAccelerometerSensorRequired) {
                    _sensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    LogsUtils.d("Acc:- " + mCoreConfig.isAccelerometerSensorRequired);
                }
                if (mGyroMeterSensor != null && mCoreConfig.isGyroMeterSensorRequired) {
                    LogsUtils.d("Gyro:- " + true);
                    _sensorManager.registerListener(this, mGyroMeterSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (mBarometerSensor != null && mCoreConfig.isBarometerSensorRequired) {
                    LogsUtils.d("Barometer:- " + true);
                    _sensorManager.registerListener(this, mBarometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (mProximitySensor != null && mCoreConfig.isProximitySensorRequired) {
                    LogsUtils.d("Proximity:- " + true);
                    _sensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (mTemperatureSensor != null && mCoreConfig.isTemperatureSensorRequired) {
                    LogsUtils.d("temperature:- " + true);
                    _sensorManager.registerListener(this, mTemperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (mLightSensor != null && mCoreConfig.isLightSensorRequired) {
                    LogsUtils.d("Light:- " + true);
                    _sensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (mLinearAccelerationSensor != null && mCoreConfig.isLinearAccelerometerSensorRequired) {
                    LogsUtils.d("linearAcceleration:- " + true);
                    _sensorManager.registerListener(this, mLinearAccelerationSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (mGravitySensor != null && mCoreConfig.isGravitySensorRequired) {
                    LogsUtils.d("gravitySensor:- " + true);
                    _sensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unRegSensor() {
        // One call removes this listener from every sensor it was registered for.
        if (_sensorManager != null) {
            _sensorManager.unregisterListener(this);
        }
    }

    /**
     * Has three outcomes. With location services off, it calls sendNoLocation, which picks its own
     * event by permission, and calls the helper with true, true. With services on but neither
     * permission granted, it sends a permission-denied record and calls the helper with true,
     * false. Otherwise it calls the helper with false, false.
     */
    private void checkLocationState() {
        if (!CoreUtils.isLocationEnabled(getApplicationContext())) {
            sendNoLocation();
            NotificationHelper.getNotificationHelper().hideShowPermissionNotification(getApplicationContext(), true,
                    true);
        } else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TcpController.getController().sendLocationContent(System.currentTimeMillis(), null, acceleration,
                    totalSatelliteInFix,
                    mProximity, mPressure, mTemperature, mLight, actualUserActivity,
                    gyroReading, 1, CoreUtils.EVENT_LOCATION_PERMISSION_DENIED, null, mCoreConfig.isLocationSendToServer);
            NotificationHelper.getNotificationHelper().hideShowPermissionNotification(getApplicationContext(), true,
                    false);
        } else
            NotificationHelper.getNotificationHelper().hideShowPermissionNotification(getApplicationContext(), false,
                    false);
    }

    /**
     * Lets the first call after onCreate, and one more, skip the unchanged-activity gate in
     * handleUserActivity.
     */
    private boolean isFirstTime = true;

    /**
     * Receives activity ids from onCreate (manual) and from the broadcast receiver. It always
     * records the id, and outside driving mode it sends a heartbeat and checks location state on
     * every call, before deciding whether to change the location request.
     */
    private void handleUserActivity(int activityId, boolean triggeredManually) {

        LogsUtils.d("inside handleUserActivity");
        Trace.WriteLine("handleUserActivity");
        actualUserActivity = activityId;
        if (mCoreConfig.isDrivingMode)
            return;

        TcpController.getController().sendHeartBeat(getApplicationContext());
        // The boundary is 30 min (1,800,000 ms) when the standby time is under 60 minutes, and 60
        // min (3,600,000 ms) otherwise; standby 15 therefore gives 30 min.
        long beaconStandByBoundary = mCoreConfig.beaconStandByTimeInMins < 60 ? DateUtils.SECOND_IN_MILLIS * 60 * 30
                : DateUtils.SECOND_IN_MILLIS * 60 * 60;
        checkLocationState();
        // Activity ids 3 (still) and 4 (unknown) are both treated as stationary
        int userActivity = 0;
        if (activityId == 3 || activityId == 4)
            userActivity = 3;
        // After the first calls, an unchanged collapsed activity or a change within
        // timeBetweenMovementsInMillis of the last move makes no moving request. For example, with
        // a 120,000 ms window, moving at t=0 and stationary at t=60,000 is gated here.
        if (!isFirstTime && (userActivity == lastUserActivity || System.currentTimeMillis() - lastMovingTime < mCoreConfig.timeBetweenMovementsInMillis)) {
            LogsUtils.d("inside handleUserActivity step1");
            Trace.WriteLine("handleUserActivity inside condition i.e device state is changed or last moving time to stop");
            // A still device whose location request is at least the boundary old gets the standby
            // interval.
            if (userActivity == 3 && System.currentTimeMillis() - mLastRequestTime >= beaconStandByBoundary) {
                // This re-stamps mLastRequestTime, so while the device stays stationary the
                // standby request is reissued at most once per boundary.
                setLocationModeAccuracy(mCoreConfig.beaconStandByTimeInMins * 60L, 0);
                LogsUtils.d("inside handleUserActivity step2");
                Trace.WriteLine("handleUserActivity inside condition and set stop configuration.");
            }
            lastUserActivity = userActivity;
            return;
        }

        // The onCreate call passes true, so the first broadcast also bypasses the gate; each
        // broadcast passes false, so later calls are gated.
        isFirstTime = triggeredManually;
        if (activityId == 3 || activityId == 4) {
            LogsUtils.d("inside handleUserActivity step3");
            // The stationary interval uses zero displacement, while the moving branch passes the
            // configured displacement.
            setLocationModeAccuracy(mCoreConfig.beaconStandByTimeInMins * 60L, 0);
            Trace.WriteLine("inside handleUserActivity set frequency for still");
        } else {
            // Stamped before the request, which opens the window that gates the next activity
            // change.
            lastMovingTime = System.currentTimeMillis();
            setLocationModeAccuracy(mCoreConfig.locPoolingTimeMoving, mCoreConfig.displacement);
            LogsUtils.d("inside handleUserActivity step4");
            Trace.WriteLine("inside handleUserActivity set frequency for moving");
        }
        lastUserActivity = userActivity;
    }

    /**
     * The receiver instance is created once and reused, so unregisterActivityBroadcast removes the
     * same object.
     */
    private void regActivityBroadcast() {
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new ActivityDetectionBroadcastReceiver();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("com.evtetro.beacon.BROADCAST_ACTION"));
    }

    /**
     * Skips the call when no receiver was ever created, which is the case on the path without Play
     * Services.
     */
    private void unregisterActivityBroadcast() {
        if (mBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

    }


    /**
     * Removing pending messages before posting keeps at most one heartbeat queued, even if this is
     * called again.
     */
    private void scheduleNextHeartBeat() {
        if (heartBeatHandler == null)
            heartBeatHandler = new Handler(Looper.getMainLooper());

        heartBeatHandler.removeCallbacksAndMessages(null);
        heartBeatHandler.postDelayed(heartBeatSchedulerNonGPService, DEFAULT_HEART_BEAT);

    }

    /**
     * Reschedules itself after each send, so the heartbeat repeats every two minutes until
     * onDestroy clears the handler; handleUserActivity sends extra heartbeats outside this cycle.
     */
    Runnable heartBeatSchedulerNonGPService = () -> {
        Debug("heartBeatSchedulerNonGPService");
        TcpController.getController().sendHeartBeat(getApplicationContext());
        scheduleNextHeartBeat();
    };

    /**
     * Marks fetching as active, so the first location request runs stopLocationUpdate before
     * requesting. It must run after regActivityBroadcast is possible, which is why the receiver is
     * registered before updates are requested.
     */
    void setActivityRecognizer() {
        Debug("setActivityRecognizer");
        fetchingLocation = true;
        regActivityBroadcast();
        mRecognitionEngine.requestActivityUpdates(DEFAULT_ACTIVITY_SCHEDULER_TIME);
    }

    /**
     * Sends the cached fix stamped with its own time, unlike the update callback, which may stamp
     * a fix with the current clock. A null result, a null location or a failure sends nothing.
     */
    private void sendLastKnownLocation() {
        mFusedLocationClient.getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
            @Override
            public void onSuccess(LocationEngineResult locationEngineResult) {
                if (locationEngineResult == null) {
                    // Last known location is not available
                    return;
                }
                Location location = locationEngineResult.getLastLocation();
                if (location != null) {
                    LocationChangeObserver.getInstance().onLocationStateChange(location, Utils.checkMockLocations(getApplicationContext(), location), Utils.isAccurateLocation(location, mCoreConfig.defaultAccuracy));
                    TcpController.getController().sendLocationContent(location.getTime(), location, acceleration
                            , SatelliteCountUtils.getSatelliteCount(location, totalSatelliteInFix),
                            mProximity,
                            mPressure, mTemperature,
                            mLight, actualUserActivity, gyroReading, 1, null, null, mCoreConfig.isLocationSendToServer);
                }
            }

            @Override
            public void onFailure(@NonNull Exception e) {
                // No access to location
            }
        });
    }

    /**
     * The classpath check keeps the BLE plugin optional. The callback is created and added only
     * once, and it hands each scan result to the SDK manager.
     */
    private void getBleUpdate() {
        if (Utils.isOnClasspath("com.evtetro.sdk.bleplugin.BluetoothLEScanHelper")) {
            try {
                if (bleScanResultCallback == null) {
                    bleScanResultCallback = externalSensor -> {
                        LogsUtils.d("onScanResult");
                        SdkManagerProvider.getSdkManager(getApplicationContext()).setBleContent(externalSensor);
                    };
                    BluetoothLEScanHelper.getInstance().addBleScanResultListener(bleScanResultCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the same callback object that getBleUpdate added, under the same classpath check,
     * and swallows any exception.
     */
    private void removeBle() {
        if (Utils.isOnClasspath("com.evtetro.sdk.bleplugin.BluetoothLEScanHelper")) {
            try {
                BluetoothLEScanHelper.getInstance().removeBleScanResultListener(bleScanResultCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
