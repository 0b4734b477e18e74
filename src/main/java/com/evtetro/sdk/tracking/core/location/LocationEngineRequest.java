/*
 * Immutable request built through its Builder: the interval is fixed in the Builder's constructor,
 * the other settings are optional chained setters, and build copies them into final fields.
 */
package com.evtetro.sdk.tracking.core.location;

/**
 * How often (milliseconds) and after what distance (metres) fixes are wanted.
 */
public class LocationEngineRequest {
    /**
     * The only named priority; AndroidLocationEngine maps any other value to the network provider.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 0;

    private final long interval;
    private final long fastestInterval;
    private final float displacement;
    private final int priority;

    private LocationEngineRequest(Builder builder) {
        interval = builder.interval;
        fastestInterval = builder.fastestInterval;
        displacement = builder.displacement;
        priority = builder.priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getDisplacement() {
        return displacement;
    }

    public int getPriority() {
        return priority;
    }

    public static class Builder {
        private final long interval;
        /**
         * Unset optional values default to 0 (no fastest interval, no minimum distance), and
         * priority to high accuracy.
         */
        private long fastestInterval;
        private float displacement;
        private int priority = PRIORITY_HIGH_ACCURACY;

        public Builder(long interval) {
            this.interval = interval;
        }

        public Builder setFastestInterval(long fastestInterval) {
            this.fastestInterval = fastestInterval;
            return this;
        }

        public Builder setDisplacement(float displacement) {
            this.displacement = displacement;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        /**
         * Each build yields a new request, so later changes to the Builder do not touch earlier
         * requests.
         */
        public LocationEngineRequest build() {
            return new LocationEngineRequest(this);
        }
    }
}
