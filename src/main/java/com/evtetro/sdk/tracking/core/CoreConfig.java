package com.evtetro.sdk.tracking.core;

import android.content.Context;

import com.evtetro.sdk.tracking.core.model.autotrack.AutoTrackingConfig;
import com.evtetro.sdk.tracking.core.utils.CorePreference;

/**
 * Configuration class for the Core module.
 */
public class CoreConfig {
    /**
     * Time interval in minutes for stand by mode of beacon.
     */
    public int beaconStandByTimeInMins;
    /**
     * Start time for beacon in seconds.
     */
    public long beaconStartTimeInSec;
    /**
     * End time for beacon in seconds.
     */
    public long beaconEndTimeInSec;
    /**
     * Flag indicating whether to detect drive.
     */
    public boolean detectDrive;
    /**
     * Flag indicating the driving mode.
     */
    public boolean isDrivingMode;

    /**
     * Time between movements in milliseconds.
     */
    public long timeBetweenMovementsInMillis;
    /**
     * Location pooling time while moving.
     */
    public long locPoolingTimeMoving;

    /**
     * Frequency of sensor data collection.
     */
    public int sensorFrequency;

    /**
     * Flag indicating if auto-start tracking is enabled.
     */
    public boolean enableAutoStartTracking;
    /**
     * When true, the SDK may ask for missing permissions on its own. It defaults to true, so a
     * caller who wants no prompts has to switch it off explicitly.
     */
    public boolean enableRequestPermissionIfMissing;
    /**
     * Configuration for auto-tracking.
     */
    public AutoTrackingConfig autoTrackingConfig;
    /**
     * Minimum distance change required to trigger a location update.
     */
    public int displacement;
    /**
     * to get the Accelerometer sensor readings like x, y and z axes
     */
    public boolean isAccelerometerSensorRequired;
    /**
     * Calculates the rotation rate of the device in radians per second in each axis
     */
    public boolean isGyroMeterSensorRequired;
    /**
     * Measures the distance of the device from any object nearby.
     */
    public boolean isProximitySensorRequired;
    /**
     * Measures the ambient air pressure, in hPa, around the device.
     */
    public boolean isBarometerSensorRequired;
    /**
     * Measures the air temperature, in degree Celsius (C), around the device.
     */
    public boolean isTemperatureSensorRequired;
    /**
     * Measures the ambient light level (illuminance) in lx.
     */
    public boolean isLightSensorRequired;
    /**
     * to retrieve gravity sensor signal
     */
    public boolean isGravitySensorRequired;
    /**
     * to retrieve linear acceleration sensor signal
     */
    public boolean isLinearAccelerometerSensorRequired;

    /**
     * to retrieve phone state
     */
    public boolean isPhoneStateListenerRequired;

    /**
     * Defaults to 18 when not set.
     */
    public int defaultAccuracy;

    /**
     * Defaults to 30000. The value is passed on unchanged, so it must be in whatever unit the
     * consumer expects.
     */
    public int activityDetectionTimeInterval;

    /**
     * Defaults to true, so locations are sent to the server unless the caller turns this off.
     */
    public boolean isLocationSendToServer;


    /**
     * Private so that instances only come from Builder. Every field gets its default here, and a
     * setter that is never called leaves that default in place.
     */
    private CoreConfig() {
        // default values
        beaconStandByTimeInMins = 1;
        // Beacon start and end both default to 0 seconds. Code reading them has to cope with a
        // window whose start equals its end.
        beaconStartTimeInSec = 0;
        beaconEndTimeInSec = 0;
        detectDrive = true;
        // 300 * 1000 ms gives 300000 ms, which is 5 minutes.
        timeBetweenMovementsInMillis = 300 * 1000;
        isDrivingMode = false;
        // The unit is not stated; the default of 1 is stored as given.
        locPoolingTimeMoving = 1;
        sensorFrequency = 1;
        enableAutoStartTracking = false;
        // Null unless setAutoTrackingConfig is called, so readers must handle a missing
        // auto-tracking config.
        autoTrackingConfig = null;
        enableRequestPermissionIfMissing = true;
        // 0 means no minimum distance between location updates.
        displacement = 0;
        isAccelerometerSensorRequired = false;
        isGyroMeterSensorRequired = false;
        isProximitySensorRequired = false;
        isBarometerSensorRequired = false;
        isTemperatureSensorRequired = false;
        isLightSensorRequired = false;
        isLinearAccelerometerSensorRequired = false;
        // The phone state listener is the only sensing option on by default; the other sensor
        // flags start false.
        isPhoneStateListenerRequired = true;
        isGravitySensorRequired = false;
        defaultAccuracy = 18;
        activityDetectionTimeInterval = 30000;
        isLocationSendToServer = true;
    }

    /**
     * Builder class for CoreConfig.
     */
    public static class Builder {
        private final Context context;
        /**
         * A single CoreConfig is created per Builder and changed in place. Calling build() twice
         * returns the same object, and setters called after build() still change it.
         */
        CoreConfig config = new CoreConfig();

        /**
         * Constructor for the Builder class.
         *
         * @param context The context of the application.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Sets the stand-by time in minutes for the beacon.
         *
         * @param beaconStandByTimeInMins The stand-by time in minutes.
         * @return Builder instance for chaining.
         */
        public Builder setBeaconStandByTimeInMins(int beaconStandByTimeInMins) {
            config.beaconStandByTimeInMins = beaconStandByTimeInMins;

            return this;
        }

        /**
         * Sets the start time for the beacon in seconds.
         *
         * @param beaconStartTimeInSec The start time in seconds.
         * @return Builder instance for chaining.
         */
        public Builder setBeaconStartTimeInSec(long beaconStartTimeInSec) {
            config.beaconStartTimeInSec = beaconStartTimeInSec;

            return this;
        }

        /**
         * Sets the end time for the beacon in seconds.
         *
         * @param beaconEndTimeInSec The end time in seconds.
         * @return Builder instance for chaining.
         */
        public Builder setBeaconEndTimeInSec(long beaconEndTimeInSec) {
            config.beaconEndTimeInSec = beaconEndTimeInSec;

            return this;
        }

        /**
         * Sets whether to detect driving.
         *
         * @param detectDrive True to enable drive detection, false otherwise.
         * @return Builder instance for chaining.
         */
        public Builder setDetectDrive(boolean detectDrive) {
            config.detectDrive = detectDrive;

            return this;
        }

        /**
         * Sets the auto-tracking configuration.
         *
         * @param autoTrackingConfig The auto-tracking configuration.
         * @return Builder instance for chaining.
         */
        public Builder setAutoTrackingConfig(AutoTrackingConfig autoTrackingConfig) {
            config.autoTrackingConfig = autoTrackingConfig;

            return this;
        }


        /**
         * Sets the time between movements in milliseconds.
         *
         * @param timeBetweenMovementsInMillis the time between movements in milliseconds
         * @return Builder instance for chaining.
         */
        public Builder setTimeBetweenMovementsInMillis(long timeBetweenMovementsInMillis) {
            config.timeBetweenMovementsInMillis = timeBetweenMovementsInMillis;

            return this;
        }

        /**
         * Sets the location pooling time while moving.
         *
         * @param locPoolingTimeMoving the pooling time
         * @return Builder instance for chaining.
         */
        public Builder setLocPoolingTimeMoving(long locPoolingTimeMoving) {
            config.locPoolingTimeMoving = locPoolingTimeMoving;

            return this;
        }

        /**
         * Sets the frequency of sensor data collection.
         *
         * @param sensorFrequency the frequency
         * @return Builder instance for chaining.
         */
        public Builder setSensorFrequency(int sensorFrequency) {
            config.sensorFrequency = sensorFrequency;

            return this;
        }

        /**
         * Sets whether auto-start tracking is enabled.
         *
         * @param enableAutoStartTracking true if enabled, false otherwise
         * @return Builder instance for chaining.
         */
        public Builder setEnableAutoStartTracking(boolean enableAutoStartTracking) {
            config.enableAutoStartTracking = enableAutoStartTracking;

            return this;
        }

        /**
         * Sets request permission if missing.
         *
         * @param enableRequestPermissionIfMissing true if enabled, false otherwise
         * @return Builder instance for chaining.
         */
        public Builder setEnableRequestPermissionIfMissing(boolean enableRequestPermissionIfMissing) {
            config.enableRequestPermissionIfMissing = enableRequestPermissionIfMissing;

            return this;
        }

        /**
         * Minimum distance change before a location update is triggered; the value is stored with
         * no range check.
         */
        public Builder setDisplacement(int displacement) {
            config.displacement = displacement;

            return this;
        }

        /**
         * Sets the driving-mode flag, which defaults to false. Unlike the other setters, the name
         * has no set prefix.
         */
        public Builder isDrivingMode(boolean isDrivingMode) {
            config.isDrivingMode = isDrivingMode;

            return this;
        }

        /**
         * Sets whether accelerometer sensor data collection is required.
         *
         * @param isAccelerometerSensorRequired true if required, false otherwise
         * @return Builder instance for chaining.
         */
        public Builder setIsAccelerometerSensorRequired(boolean isAccelerometerSensorRequired) {
            config.isAccelerometerSensorRequired = isAccelerometerSensorRequired;

            return this;
        }

        /**
         * Sets whether linear acceleration sensor data is collected; off by default.
         */
        public Builder setIsLinearAccelerometerSensorRequired(boolean isLinearAccelerometerSensorRequired) {
            config.isLinearAccelerometerSensorRequired = isLinearAccelerometerSensorRequired;

            return this;
        }

        /**
         * Sets whether gyro meter sensor data collection is required.
         *
         * @param isGyroMeterSensorRequired true if required, false otherwise
         * @return Builder instance for chaining.
         */
        public Builder setIsGyroMeterSensorRequired(boolean isGyroMeterSensorRequired) {
            config.isGyroMeterSensorRequired = isGyroMeterSensorRequired;

            return this;
        }

        /**
         * Sets whether proximity sensor data collection is required.
         *
         * @param isProximitySensorRequired true if required, false otherwise
         * @return Builder instance for chaining.
         */
        public Builder setIsProximitySensorRequired(boolean isProximitySensorRequired) {
            config.isProximitySensorRequired = isProximitySensorRequired;

            return this;
        }

        /**
         * Sets whether barometer sensor data collection is required.
         *
         * @param isBarometerSensorRequired true if required, false otherwise
         * @return Builder instance for chaining.
         */
        public Builder setIsBarometerSensorRequired(boolean isBarometerSensorRequired) {
            config.isBarometerSensorRequired = isBarometerSensorRequired;

            return this;
        }

        /**
         * Sets whether temperature sensor data collection is required.
         *
         * @param isTemperatureSensorRequired true if required, false otherwise
         * @return Builder instance for chaining.
         */
        public Builder setIsTemperatureSensorRequired(boolean isTemperatureSensorRequired) {
            config.isTemperatureSensorRequired = isTemperatureSensorRequired;

            return this;
        }

        /**
         * Sets whether light sensor data collection is required.
         *
         * @param isLightSensorRequired true if required, false otherwise
         * @return Builder instance for chaining.
         */
        public Builder setIsLightSensorRequired(boolean isLightSensorRequired) {
            config.isLightSensorRequired = isLightSensorRequired;

            return this;
        }

        /**
         * Sets whether the phone state listener is used. It defaults to true, so passing false is
         * the only way to turn it off.
         */
        public Builder setIsPhoneStateListenerRequired(boolean isPhoneStateListenerRequired) {
            config.isPhoneStateListenerRequired = isPhoneStateListenerRequired;

            return this;
        }

        /**
         * Sets whether gravity sensor data collection is required.
         *
         * @param isGravitySensorRequired true if required, false otherwise
         * @return Builder instance for chaining.
         */
        public Builder setIsGravitySensorRequiredRequired(boolean isGravitySensorRequired) {
            config.isGravitySensorRequired = isGravitySensorRequired;

            return this;
        }

        /**
         * Overrides the default accuracy of 18; no range is checked.
         */
        public Builder setDefaultAccuracy(int defaultAccuracy) {
            config.defaultAccuracy = defaultAccuracy;

            return this;
        }

        /**
         * Overrides the 30000 default; the int is stored unchanged.
         */
        public Builder setActivityDetectionTimeInterval(int activityDetectionTimeInterval) {
            config.activityDetectionTimeInterval = activityDetectionTimeInterval;

            return this;
        }

        /**
         * Passing false keeps locations from being sent to the server.
         */
        public Builder setIsLocationSendToServer(boolean isLocationSendToServer) {
            config.isLocationSendToServer = isLocationSendToServer;

            return this;
        }

        /**
         * Builds the CoreConfig with the specified parameters.
         *
         * @return the CoreConfig instance
         */
        public CoreConfig build() {
            // Persists the config through CorePreference using the builder's Context before
            // returning it, so build() has a side effect and needs a usable Context.
            CorePreference.getInstance().setBeaconConfiguration(context, config);

            // Returns the shared instance, not a copy.
            return config;
        }
    }
}
