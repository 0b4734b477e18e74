package com.evtetro.sdk.tracking.core.model.autotrack;

/**
 * Start and stop times for automatic tracking, carried in the configurations; the SDK reads no
 * field of it yet.
 */
public class AutoTrackingConfig {
}
