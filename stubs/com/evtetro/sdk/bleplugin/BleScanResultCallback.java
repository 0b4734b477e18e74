/*
 * Stand-in for the Bluetooth LE plug-in of the tracking SDK (a device plug-in, not part of this
 * source tree): the callback type that BeaconTrackerService registers.
 */
package com.evtetro.sdk.bleplugin;

public interface BleScanResultCallback {

    void onScanResult(Object externalSensor);
}
