/*
 * Keeps at most one PhoneStateListener registered with the TelephonyManager. Each data connection
 * state change goes to DeviceStateChangeObserver as a boolean that is true only for
 * DATA_CONNECTED. The listener sits in a static field that startListen and stopListen share.
 */
package com.evtetro.sdk.tracking.core.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evtetro.sdk.tracking.DeviceStateChangeObserver;

/**
 * Before Android 12 (S): tells the device state listeners whether mobile data is connected.
 */
@SuppressWarnings("deprecation")
public final class PhoneStateUtils {
  private static PhoneStateListener listener;

  private PhoneStateUtils() {
  }

  public static void startListen(Context context) {
    // Unregisters any earlier listener first, so repeated starts never leave two listeners
    // reporting.
    stopListen(context);
    listener = new PhoneStateListener() {
      @Override
      public void onDataConnectionStateChanged(int state) {
        DeviceStateChangeObserver.getInstance().isGprsAvailable(state == TelephonyManager.DATA_CONNECTED);
      }
    };
    getTelephonyManager(context).listen(listener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
  }

  public static void stopListen(Context context) {
    if (listener != null) {
      getTelephonyManager(context).listen(listener, PhoneStateListener.LISTEN_NONE);
      listener = null;
    }
  }

  private static TelephonyManager getTelephonyManager(Context context) {
    return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }
}
