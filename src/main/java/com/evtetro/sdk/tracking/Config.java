package com.evtetro.sdk.tracking;

import android.content.Context;

import com.evtetro.sdk.intouch.InTouch;
import com.evtetro.sdk.tracking.core.CoreConfig;
import com.evtetro.sdk.tracking.core.model.autotrack.AutoTrackingConfig;

/**
 * A Builder assembles this from a few presets. The fields stay public and mutable after build, so
 * later writes reach only this object and not the core configuration derived in build.
 */
public class Config {
    /**
     * The default priority matters because build maps it to a preset. Only the four InTouch
     * priority constants handled in setBeaconConfiguration are accepted.
     */
    public int priority = InTouch.BEACON_PRIORITY_FAST;
    public boolean enableAutoStartTracking = false;
    public boolean enableRequestPermissionIfMissing = true;
    public AutoTrackingConfig autoTrackingConfig = null;
    public int activityDetectionTimeInterval = 30000;
    public int displacement = 0;
    public boolean isAccelerometerSensorRequired = false;
    public boolean isGyroMeterSensorRequired = false;
    public boolean isProximitySensorRequired = false;
    public boolean isBarometerSensorRequired = false;
    public boolean isTemperatureSensorRequired = false;
    public boolean isLightSensorRequired = false;
    public boolean isLinearAccelerometerSensorRequired = false;
    public boolean isPhoneStateListenerRequired = true;
    public boolean isGravitySensorRequired = false;
    public boolean isLocationSendToServer=true;

    /**
     * The constructor is private so instances come only from Builder.
     */
    private Config() {
    }

    public static class Builder {
        /**
         * One Config is shared by the whole Builder. Each call to build returns this same object,
         * so setters called after build still change a Config already handed out.
         */
        Config config = new Config();
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }


        /**
         * priority for beacon
         *
         * @param priority default is BEACON_PRIORITY_FAST
         * @return Builder instance
         */
        public Builder setPriority(int priority) {
            config.priority = priority;
            return this;
        }

        /**
         * Start tracking automatically
         *
         * @param enableAutoStartTracking true to start tracking automatically
         * @return Builder instance
         */
        public Builder setEnableAutoStartTracking(boolean enableAutoStartTracking) {
            config.enableAutoStartTracking = enableAutoStartTracking;
            return this;
        }

        /**
         * Request missing permission automatically
         *
         * @param enableRequestPermissionIfMissing true to request missing permission automatically
         * @return Builder instance
         */
        public Builder setEnableRequestPermissionIfMissing(boolean enableRequestPermissionIfMissing) {
            config.enableRequestPermissionIfMissing = enableRequestPermissionIfMissing;
            return this;
        }


        /**
         * Auto tracking config Object for start and stop at particular time
         *
         * @param config auto tracking config
         * @return Builder instance
         */
        public Builder setAutoTrackingConfig(AutoTrackingConfig config) {
            this.config.autoTrackingConfig = config;
            return this;
        }

        /**
         * For specify detection interval in milli sec for tracking purpose
         *
         * @param activityDetectionTimeInterval for specify inteval
         * @return Builder instance
         */
        public Builder setActivityDetectionTimeInterval(int activityDetectionTimeInterval) {
            this.config.activityDetectionTimeInterval = activityDetectionTimeInterval;
            return this;
        }

        /**
         * Get location update after specific displacment
         *
         * @param displacement displacement after which location is updated
         * @return Builder instance
         */
        public Builder setDisplacement(int displacement) {
            this.config.displacement = displacement;
            return this;
        }

        /**
         * set required for accelerometer sensor
         *
         * @param require Accelerometer sensor require
         * @return Builder instance
         */
        public Builder setIsAccelerometerSensorRequired(boolean require) {
            this.config.isAccelerometerSensorRequired = require;
            return this;
        }

        /**
         * set required for linear accelerometer sensor
         *
         * @param isLinearAccelerometerSensorRequired Linear accelerometer sensor required
         * @return Builder instance
         */
        public Builder setIsLinearAccelerometerSensorRequired(boolean isLinearAccelerometerSensorRequired) {
            this.config.isLinearAccelerometerSensorRequired = isLinearAccelerometerSensorRequired;
            return this;
        }

        /**
         * set required for GyroMeter sensor
         *
         * @param require Gyrometer sensor require
         * @return Builder instance
         */
        public Builder setIsGyroMeterSensorRequired(boolean require) {
            this.config.isGyroMeterSensorRequired = require;
            return this;
        }

        /**
         * set required for Proximity sensor
         *
         * @param require Proximity sensor require
         * @return Builder instance
         */
        public Builder setIsProximitySensorRequired(boolean require) {
            this.config.isProximitySensorRequired = require;
            return this;
        }

        /**
         * set required for Barometer sensor
         *
         * @param require Barometer sensor required
         * @return Builder instance
         */
        public Builder setIsBarometerSensorRequired(boolean require) {
            this.config.isBarometerSensorRequired = require;
            return this;
        }

        /**
         * set required for Temperature sensor
         *
         * @param require Temperature sensor required
         * @return Builder instance
         */
        public Builder setIsTemperatureSensorRequired(boolean require) {
            this.config.isTemperatureSensorRequired = require;
            return this;
        }

        /**
         * set required for Light sensor
         *
         * @param require Light sensor required
         * @return Builder instance
         */
        public Builder setIsLightSensorRequired(boolean require) {
            this.config.isLightSensorRequired = require;
            return this;
        }

        /**
         * set required for Phone State Listener sensor
         *
         * @param require Phone State Listener sensor required
         * @return Builder instance
         */
        public Builder setIsPhoneStateListenerRequired(boolean require) {
            this.config.isPhoneStateListenerRequired = require;
            return this;
        }

        /**
         * set required for Gravity Sensor Required for location updates
         *
         * @param require Gravity Sensor Required for location updates
         * @return Builder instance
         */
        public Builder setIsGravitySensorRequiredRequired(boolean require) {
            this.config.isGravitySensorRequired = require;
            return this;
        }

        /**
         * true if location update should sent to server
         *
         * @param isLocationSendToServer true to send location updates to server
         * @return Builder instance
         */
        public Builder setIsLocationSendToServer(boolean isLocationSendToServer) {
            this.config.isLocationSendToServer = isLocationSendToServer;
            return this;
        }

        /**
         * The returned object is the same Config the setters wrote to, unchanged by
         * setBeaconConfiguration. The CoreConfig built on the way is not returned to the caller.
         */
        public Config build() {
            setBeaconConfiguration(config);
            return config;
        }

        /**
         * Each priority is turned into a preset of standby time in minutes and moving poll time,
         * plus drive detection. The remaining flags are then copied one for one. For example,
         * BEACON_PRIORITY_SLOW gives a 30 minute standby with a 300 poll time, while FAST gives 1
         * and 5.
         */
        private void setBeaconConfiguration(Config configuration) {
            CoreConfig.Builder builder = new CoreConfig.Builder(context);
            /*Set drive detection and standby time for different priority type.*/
            if (configuration.priority == InTouch.BEACON_PRIORITY_DRIVING) {
                // Driving priority sets no standby or poll time, so the CoreConfig builder's own
                // defaults for those apply.
                builder.setDetectDrive(true).isDrivingMode(true);
            } else if (configuration.priority == InTouch.BEACON_PRIORITY_SLOW) {
                builder.setBeaconStandByTimeInMins(30).setLocPoolingTimeMoving(300).setDetectDrive(false);
            } else if (configuration.priority == InTouch.BEACON_PRIORITY_OPTIMAL) {
                builder.setBeaconStandByTimeInMins(15).setLocPoolingTimeMoving(15).setDetectDrive(true);
            } else if (configuration.priority == InTouch.BEACON_PRIORITY_FAST) {
                builder.setBeaconStandByTimeInMins(1).setLocPoolingTimeMoving(5).setDetectDrive(true);
            } else {
                // For an unknown priority no CoreConfig is built at all, and none of the flags
                // below are applied. build still returns the Config, with its priority left as
                // given.
                System.out.println("Invalid priority parameter found");
                return;
            }

            // This step runs only for one of the four known priorities. Sensor flags, displacement
            // and the activity interval reach the core only through this chain.
            builder.setEnableAutoStartTracking(configuration.enableAutoStartTracking).setEnableRequestPermissionIfMissing(configuration.enableRequestPermissionIfMissing)
                    .setActivityDetectionTimeInterval(configuration.activityDetectionTimeInterval).setDisplacement(configuration.displacement)
                    .setAutoTrackingConfig(configuration.autoTrackingConfig)
                    .setIsBarometerSensorRequired(configuration.isBarometerSensorRequired)
                    .setIsProximitySensorRequired(configuration.isProximitySensorRequired)
                    .setIsTemperatureSensorRequired(configuration.isTemperatureSensorRequired)
                    .setIsLightSensorRequired(configuration.isLightSensorRequired)
                    .setIsGyroMeterSensorRequired(configuration.isGyroMeterSensorRequired)
                    .setIsPhoneStateListenerRequired(configuration.isPhoneStateListenerRequired)
                    .setIsLinearAccelerometerSensorRequired(configuration.isLinearAccelerometerSensorRequired)
                    .setIsAccelerometerSensorRequired(configuration.isAccelerometerSensorRequired)
                    .setIsLocationSendToServer(configuration.isLocationSendToServer)
                    .setIsGravitySensorRequiredRequired(configuration.isGravitySensorRequired).build();
        }

    }

}
