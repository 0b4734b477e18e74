package com.evtetro.sdk.tracking.core.utils;

import android.content.Context;
import android.location.Location;
import android.os.Build;

public final class Utils {

  private Utils() {
  }

  /**
   * Whether an optional library (Firebase, Play services, the BLE plug-in) is present.
   */
  public static boolean isOnClasspath(String className) {
    try {
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }

  /**
   * Whether the fix comes from a mock location provider.
   */
  @SuppressWarnings("deprecation")
  public static boolean checkMockLocations(Context context, Location location) {
    // isMock exists only from Android 12 (S), so older releases read the deprecated flag.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
  }

  /**
   * Whether the fix has an accuracy within the given radius in metres.
   */
  public static boolean isAccurateLocation(Location location, int defaultAccuracy) {
    // A fix with no accuracy estimate never passes. For example, 15 m passes a 20 m radius and 25
    // m does not.
    return location.hasAccuracy() && location.getAccuracy() <= defaultAccuracy;
  }
}
