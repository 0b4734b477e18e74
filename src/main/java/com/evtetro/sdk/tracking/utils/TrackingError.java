package com.evtetro.sdk.tracking.utils;

/**
 * An error sent to the tracking state listeners; code 3 means location permission is missing.
 */
public class TrackingError {
    /**
     * Code and message are fixed at construction and never change afterwards.
     */
    private final int code;
    private final String message;

    public TrackingError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
