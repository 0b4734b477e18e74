/*
 * Returns the SQLite-backed LocationStorage singleton under the IStorageEngine interface, the same
 * instance on every call.
 */
package com.evtetro.sdk.tracking.core.db;

import com.evtetro.sdk.tracking.core.callbacks.IStorageEngine;

public final class LocationStorageProvider {

    private LocationStorageProvider() {
    }

    public static IStorageEngine getStorageEngine() {
        return LocationStorage.getInstance();
    }
}
