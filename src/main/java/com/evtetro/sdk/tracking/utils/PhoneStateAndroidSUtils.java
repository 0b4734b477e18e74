/*
 * Keeps at most one TelephonyCallback registered and sends each data connection state change to
 * DeviceStateChangeObserver, true only for DATA_CONNECTED. The network type is not used. The
 * callback lives in a static field that startListen and stopListen share, and events run on the
 * context's main executor.
 */
package com.evtetro.sdk.tracking.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

import com.evtetro.sdk.tracking.DeviceStateChangeObserver;

/**
 * From Android 12 (S): tells the device state listeners whether mobile data is connected.
 */
@RequiresApi(Build.VERSION_CODES.S)
public final class PhoneStateAndroidSUtils {
    private static DataStateCallback callback;

    private PhoneStateAndroidSUtils() {
    }

    public static void startListen(Context context) {
        // Removing the previous callback first stops repeated starts from registering duplicates.
        stopListen(context);
        callback = new DataStateCallback();
        context.getSystemService(TelephonyManager.class).registerTelephonyCallback(context.getMainExecutor(), callback);
    }

    public static void stopListen(Context context) {
        if (callback != null) {
            context.getSystemService(TelephonyManager.class).unregisterTelephonyCallback(callback);
            callback = null;
        }
    }

    /**
     * TelephonyCallback delivers data connection events only to subclasses that also implement
     * DataConnectionStateListener.
     */
    private static class DataStateCallback extends TelephonyCallback implements TelephonyCallback.DataConnectionStateListener {
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            DeviceStateChangeObserver.getInstance().isGprsAvailable(state == TelephonyManager.DATA_CONNECTED);
        }
    }
}
