/*
 * Stand-in for the Bluetooth LE plug-in of the tracking SDK (a device plug-in, not part of this
 * source tree). It keeps the registered callbacks; with no Bluetooth device behind it, it never
 * reports a scan result.
 */
package com.evtetro.sdk.bleplugin;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class BluetoothLEScanHelper {
    private static final BluetoothLEScanHelper instance = new BluetoothLEScanHelper();
    private final Set<BleScanResultCallback> callbacks = new CopyOnWriteArraySet<>();

    private BluetoothLEScanHelper() {
    }

    public static BluetoothLEScanHelper getInstance() {
        return instance;
    }

    public void addBleScanResultListener(BleScanResultCallback callback) {
        callbacks.add(callback);
    }

    public void removeBleScanResultListener(BleScanResultCallback callback) {
        callbacks.remove(callback);
    }
}
