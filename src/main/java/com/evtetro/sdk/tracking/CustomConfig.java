package com.evtetro.sdk.tracking;

import android.content.Context;

import com.evtetro.sdk.tracking.core.CoreConfig;
import com.evtetro.sdk.tracking.core.model.autotrack.AutoTrackingConfig;

/**
 * Unlike Config, this lets the caller set the timing values directly instead of choosing a
 * priority preset. They are all copied into a CoreConfig when build is called.
 */
public class CustomConfig {
    public long timeWhileMovingInSec = 15;// default value of 15 sec
    /**
     * 60 * 1000 * 4 = 240000 ms, which is 4 minutes.
     */
    public long timeDelayFromMovingToStopInMillis = 60 * 1000 * 4; //[default is 4 min]
    public int beaconStandByTimeInMins = 1;//[default is 1 min] How much time in min. normal pooling for location update
    /**
     * beaconStartTimeInSec has only a private setter that nothing here calls, so it is always
     * passed to the core as 0.
     */
    private long beaconStartTimeInSec = 0, beaconEndTimeInSec = 0;
    /**
     * setBeaconConfiguration passes this field on to the core.
     */
    public boolean detectDrive = true;
    public boolean isDrivingMode = false;
    public boolean enableAutoStartTracking = false;
    public AutoTrackingConfig autoTrackingConfig = null;
    public boolean enableRequestPermissionIfMissing = true;
    public int displacement = 0;
    public boolean isAccelerometerSensorRequired = false;
    public boolean isGyroMeterSensorRequired = false;
    public boolean isProximitySensorRequired = false;
    public boolean isBarometerSensorRequired = false;
    public boolean isTemperatureSensorRequired = false;
    public boolean isLightSensorRequired = false;
    public boolean isLinearAccelerometerSensorRequired = false;
    public boolean isGravitySensorRequired = false;
    public boolean isPhoneStateListenerRequired = true;
    public int defaultAccuracy = 18;
    public int activityDetectionTimeInterval = 30000;

    /**
     * The constructor is private so instances come only from Builder.
     */
    private CustomConfig() {
    }

    public static class Builder {
        /**
         * One CustomConfig is shared by the Builder. Every build returns this same instance, and
         * setters called after build still modify it.
         */
        CustomConfig config = new CustomConfig();
        private final Context context;


        public Builder(Context context) {
            this.context = context;
        }

        /**
         * set standby time to start tracing for beacon
         * @param beaconStandByTimeInMins default is 1
         * @return Builder instance
         */
        public Builder setBeaconStandByTimeInMins(int beaconStandByTimeInMins) {
            config.beaconStandByTimeInMins = beaconStandByTimeInMins;
            return this;
        }

        /**
         * This setter is private and not called here, which keeps the start time at 0.
         */
        private Builder setBeaconStartTimeInSec(long beaconStartTimeInSec) {
            config.beaconStartTimeInSec = beaconStartTimeInSec;
            return this;
        }

        /**
         * set end time to stop for beacon
         * @param beaconEndTimeInSec end time in seconds
         * @return Builder instance
         */
        public Builder setBeaconEndTimeInSec(long beaconEndTimeInSec) {
            config.beaconEndTimeInSec = beaconEndTimeInSec;
            return this;
        }

        /**
         * set true if want to start detection for driving if driving found
         * @param detectDrive is true means if Driving detection
         * @return Builder instance
         */
        public Builder setDetectDrive(boolean detectDrive) {
            config.detectDrive = detectDrive;
            return this;
        }

        /**
         * Set time interval to get location in beacon
         * @param timeWhileMovingInSec default 15 sec
         * @return Builder instance
         */
        public Builder setTimeWhileMovingInSec(int timeWhileMovingInSec) {
            // The value is taken as an int and widened to the long field. It is forwarded to the
            // core as the moving poll time.
            config.timeWhileMovingInSec = timeWhileMovingInSec;
            return this;
        }

        /**
         * Start tracking automatically
         * @param enableAutoStartTracking true to start tracking automatically
         * @return Builder instance
         */
        public Builder setEnableAutoStartTracking(boolean enableAutoStartTracking) {
            config.enableAutoStartTracking = enableAutoStartTracking;
            return this;
        }

        /**
         * Request missing permission automatically
         * @param enableRequestPermissionIfMissing true to request missing permission automatically
         * @return Builder instance
         */
        public Builder setEnableRequestPermissionIfMissing(boolean enableRequestPermissionIfMissing) {
            config.enableRequestPermissionIfMissing = enableRequestPermissionIfMissing;
            return this;
        }

        /**
         * Time delay from moving to stop
         * @param timeDelayFromMovingToStopInMillis "4 * 60 * 1000"
         * @return Builder instance
         */
        public Builder setTimeDelayFromMovingToStopInMillis(long timeDelayFromMovingToStopInMillis) {
            // The value is in milliseconds. It is forwarded as the time between movements.
            config.timeDelayFromMovingToStopInMillis = timeDelayFromMovingToStopInMillis;
            return this;
        }

        /**
         * Get location update after specific displacment
         * @param displacement displacement after which location is updated
         * @return Builder instance
         */
        public Builder setDisplacement(int displacement) {
            this.config.displacement = displacement;
            return this;
        }

        /**
         * Auto tracking config Object for start and stop at particular time
         * @param config auto tracking config
         * @return Builder instance
         */
        public Builder setAutoTrackingConfig(AutoTrackingConfig config) {
            this.config.autoTrackingConfig = config;
            return this;
        }

        /**
         * set required for accelerometer sensor
         * @param require Accelerometer sensor require
         * @return Builder instance
         */
        public Builder setIsAccelerometerSensorRequired(boolean require) {
            this.config.isAccelerometerSensorRequired = require;
            return this;
        }

        /**
         * set required for GyroMeter sensor
         * @param require Gyrometer sensor require
         * @return Builder instance
         */
        public Builder setIsGyroMeterSensorRequired(boolean require) {
            this.config.isGyroMeterSensorRequired = require;
            return this;
        }

        /**
         * set required for Proximity sensor
         * @param require Proximity sensor require
         * @return Builder instance
         */
        public Builder setIsProximitySensorRequired(boolean require) {
            this.config.isProximitySensorRequired = require;
            return this;
        }

        /**
         * set required for Barometer sensor
         * @param require Barometer sensor required
         * @return Builder instance
         */
        public Builder setIsBarometerSensorRequired(boolean require) {
            this.config.isBarometerSensorRequired = require;
            return this;
        }

        /**
         * set required for Temperature sensor
         * @param require Temperature sensor required
         * @return Builder instance
         */
        public Builder setIsTemperatureSensorRequired(boolean require) {
            this.config.isTemperatureSensorRequired = require;
            return this;
        }

        /**
         * set required for Light sensor
         * @param require Light sensor required
         * @return Builder instance
         */
        public Builder setIsLightSensorRequired(boolean require) {
            this.config.isLightSensorRequired = require;
            return this;
        }

        /**
         * set required for Gravity Sensor Required for location updates
         * @param require Gravity Sensor Required for location updates
         * @return Builder instance
         */
        public Builder setIsGravitySensorRequiredRequired(boolean require) {
            this.config.isGravitySensorRequired = require;
            return this;
        }

        /**
         * set required for Phone State Listener sensor
         * @param require Phone State Listener sensor required
         * @return Builder instance
         */
        public Builder setIsPhoneStateListenerRequired(boolean require) {
            this.config.isPhoneStateListenerRequired = require;
            return this;
        }
        /**
         * set required for linear accelerometer sensor
         * @param isLinearAccelerometerSensorRequired Linear accelerometer sensor required
         * @return Builder instance
         */
        public Builder setIsLinearAccelerometerSensorRequired(boolean isLinearAccelerometerSensorRequired) {
            this.config.isLinearAccelerometerSensorRequired = isLinearAccelerometerSensorRequired;
            return this;
        }

        /**
         * @param defaultAccuracy default accuracy, default is 18
         * @return Builder instance
         */
        public Builder setDefaultAccuracy(int defaultAccuracy) {
            this.config.defaultAccuracy = defaultAccuracy;
            return this;
        }

        /**
         * @param isDrivingMode true to enable driving mode
         * @return Builder instance
         */
        public Builder isDrivingMode(boolean isDrivingMode) {
            this.config.isDrivingMode = isDrivingMode;
            return this;
        }

        /**
         * For specify detection interval in milli sec for tracking purpose
         * @param activityDetectionTimeInterval for specify inteval
         * @return Builder instance
         */
        public Builder setActivityDetectionTimeInterval(int activityDetectionTimeInterval) {
            this.config.activityDetectionTimeInterval = activityDetectionTimeInterval;
            return this;
        }

        /**
         * The core configuration is built as a side effect. The caller gets back the same
         * CustomConfig the setters wrote to.
         */
        public CustomConfig build() {
            setBeaconConfiguration(config);
            return config;
        }

        /**
         * Every field is forwarded on every build, including the defaults. The start time is
         * always 0.
         */
        private void setBeaconConfiguration(CustomConfig configuration) {
            new CoreConfig.Builder(context).setBeaconStandByTimeInMins(configuration.beaconStandByTimeInMins)
                    .setLocPoolingTimeMoving(configuration.timeWhileMovingInSec).setTimeBetweenMovementsInMillis(configuration.timeDelayFromMovingToStopInMillis).setDetectDrive(configuration.detectDrive)
                    .setEnableAutoStartTracking(configuration.enableAutoStartTracking).setEnableRequestPermissionIfMissing(configuration.enableRequestPermissionIfMissing)
                    .setBeaconStartTimeInSec(configuration.beaconStartTimeInSec).setBeaconEndTimeInSec(configuration.beaconEndTimeInSec).setDisplacement(configuration.displacement)
                    .setAutoTrackingConfig(configuration.autoTrackingConfig)
                    .setIsAccelerometerSensorRequired(configuration.isAccelerometerSensorRequired)
                    .setIsGyroMeterSensorRequired(configuration.isGyroMeterSensorRequired)
                    .setIsLightSensorRequired(configuration.isLightSensorRequired)
                    .setIsPhoneStateListenerRequired(configuration.isPhoneStateListenerRequired)
                    .setIsTemperatureSensorRequired(configuration.isTemperatureSensorRequired)
                    .setIsBarometerSensorRequired(configuration.isBarometerSensorRequired)
                    .setIsProximitySensorRequired(configuration.isProximitySensorRequired)
                    .setDefaultAccuracy(configuration.defaultAccuracy)
                    .isDrivingMode(configuration.isDrivingMode)
                    .setActivityDetectionTimeInterval(configuration.activityDetectionTimeInterval)
                    .setIsLinearAccelerometerSensorRequired(configuration.isLinearAccelerometerSensorRequired)
                    .setIsGravitySensorRequiredRequired(configuration.isGravitySensorRequired)
                    .build();
        }

    }
}
