/*
 * Reports whether the system's active network is connected, through the older NetworkInfo API. It
 * returns false when there is no connectivity service or no active network.
 */
package com.evtetro.sdk.tracking.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Connectivity {

  private Connectivity() {
  }

  /**
   * Whether the device has a connected network.
   */
  @SuppressWarnings("deprecation")
  public static boolean isConnected(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
