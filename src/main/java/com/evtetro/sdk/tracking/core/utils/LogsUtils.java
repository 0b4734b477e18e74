package com.evtetro.sdk.tracking.core.utils;

import timber.log.Timber;

/**
 * Debug log of the tracking SDK, through Timber (shown when the host app plants a tree).
 */
public final class LogsUtils {

  private LogsUtils() {
  }

  /**
   * Messages take String.format placeholders that Timber fills from args.
   */
  public static void d(String message, Object... args) {
    Timber.d(message, args);
  }

  public static void i(String message, Object... args) {
    Timber.i(message, args);
  }

  public static void e(Throwable throwable) {
    Timber.e(throwable);
  }
}
