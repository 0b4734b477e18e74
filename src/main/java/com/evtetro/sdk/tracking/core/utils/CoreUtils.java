/*
 * Static helpers for the tracking SDK. They read device identity from Build and the secure
 * ANDROID_ID, and check system state such as running services, location mode and airplane mode.
 * They turn a seconds-of-day value into a timestamp, and compress and decompress bytes with
 * Deflater and Inflater. They encrypt and decrypt with DESede, using keys made by KeyGenerator or
 * decoded from hex. Hex encoding and decoding go through a shared lookup table.
 */
package com.evtetro.sdk.tracking.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CoreUtils {
  public static final Integer EVENT_LOCATION_PERMISSION_DENIED = 5;
  public static final Integer EVENT_LOCATION_PROVIDER_OFF = 6;
  public static final Integer EVENT_LOCATION_STOP_PROGRAMMATICALLY = 7;

  /**
   * Lookup table for bytesToHex, indexed by a 4-bit value from 0 to 15.
   */
  protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

  /**
   * Returns "0" when the id is empty or the lookup throws, so callers always get a non-empty
   * string.
   */
  public static String getDeviceCode(Context context) {
    try {
      String deviceCode = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (!TextUtils.isEmpty(deviceCode)) {
        return deviceCode;
      }
      return String.valueOf(0);
    } catch (Exception ex) {
      return String.valueOf(0);
    }
  }

  public static String getDeviceBrand() {
    return Build.BRAND;
  }

  public static String getDeviceModel() {
    return Build.MODEL;
  }

  /**
   * Joined with colons as brand:model:device code, using "0" for the code when getDeviceCode falls
   * back.
   */
  public static String getDeviceFingerPrint(Context context) {
    return Build.BRAND + ":" + Build.MODEL + ":" + getDeviceCode(context);
  }

  /*
   * Checking if the service is already running or not to exclude duplication.
   * */
  public static boolean isServiceRunning(Context context, Class serviceClass) {
    // A service matches only when its class name is equal and its process name equals this app's
    // package name, ignoring case. A service running in a differently named process therefore does
    // not count.
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (manager != null && manager.getRunningServices(Integer.MAX_VALUE) != null) {
      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass != null && service != null && service.service != null) {
          if (serviceClass.getName().equals(service.service.getClassName()) && context.getPackageName().equalsIgnoreCase(service.process)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public static int getOsVersion() {
    return Build.VERSION.SDK_INT;
  }

  /**
   * A missing LOCATION_MODE setting is reported as disabled.
   */
  public static boolean isLocationEnabled(Context mContext) {
    int locationMode = 0;
    boolean isEnabled;

    try {
      locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);

    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
      return false;
    }

    isEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;

    return isEnabled;
  }

  /**
   * Splits seconds into a time of day on the date's day, or on the next day when addDay is set.
   * Example: 3725 gives 3725/3600 = 1 hour, (3725-3600)/60 = 2 minutes and 3725%60 = 5 seconds, so
   * 01:02:05.000. Zero or negative seconds give midnight. The default Calendar is lenient, so 24
   * hours or more roll into a following day.
   */
  public static long getSelectedTimeInMillis(Date date, long seconds, boolean addDay) {
    long hours = 0, minute = 0, second = 0;

    if (seconds > 0) {
      hours = seconds / 3600;
      minute = (seconds - hours * 60 * 60) / 60;
      second = seconds % 60;
    }

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // if user selects the next day then add the 1 day to calendar
    if (addDay) {
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }
    calendar.set(Calendar.HOUR_OF_DAY, (int) hours);
    calendar.set(Calendar.MINUTE, (int) minute);
    calendar.set(Calendar.SECOND, (int) second);
    calendar.set(Calendar.MILLISECOND, 0);

    return calendar.getTime().getTime();
  }

  public static boolean isAirplaneModeOn(Context context) {
    // The setting defaults to 0 when absent; any non-zero value means airplane mode is on.
    boolean isEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    return isEnabled;
  }


  /**
   * finish() is called before the loop so deflate() produces the complete stream, written in
   * 1024-byte chunks. The output uses Deflater's default zlib format, which decompress() expects.
   * Returns null on IOException.
   */
  public static byte[] compress(byte[] data) {
    try {
      Deflater deflater = new Deflater();
      deflater.setInput(data);

      ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
      deflater.finish();
      byte[] buffer = new byte[1024];
      while (!deflater.finished()) {
        int count = deflater.deflate(buffer);
        outputStream.write(buffer, 0, count);
      }
      deflater.end();
      outputStream.close();
      byte[] output = outputStream.toByteArray();

      LogsUtils.d("Original: " + data.length + " array");
      LogsUtils.d("Compressed: " + output.length + " array");

      return output;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

  }

  /**
   * The bare "DESede" transformation leaves mode and padding to the provider defaults, so decrypt
   * uses the same string. Returns null on any failure.
   */
  public static byte[] encrypt(byte[] plainText, SecretKey secretKey) {

    try {

      final Cipher cipher = Cipher.getInstance("DESede");
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);

      return cipher.doFinal(plainText);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Returns null when cipher setup or decryption fails, for example with the wrong key or corrupt
   * input.
   */
  public static byte[] decrypt(final byte[] message, SecretKey secretKey) {
    byte[] decryptedMessage = null;

    try {
      final Cipher cipher = Cipher.getInstance("DESede");
      cipher.init(Cipher.DECRYPT_MODE, secretKey);

      decryptedMessage = cipher.doFinal(message);

    } catch (Exception e) {
      e.printStackTrace();
    }

    return decryptedMessage;
  }

  /**
   * The check for a zero count while more input or a dictionary is needed turns truncated input
   * into a DataFormatException. Without it the loop would keep returning 0 and never finish.
   */
  public static byte[] decompress(byte[] data) throws IOException, DataFormatException {
    Inflater inflater = new Inflater();
    inflater.setInput(data);

    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
    byte[] buffer = new byte[1024];

    while (!inflater.finished()) {
      int count = inflater.inflate(buffer);
      if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
        throw new DataFormatException("Compressed data ends before its stream does");
      }
      outputStream.write(buffer, 0, count);
    }
    inflater.end();
    outputStream.close();
    byte[] output = outputStream.toByteArray();

    LogsUtils.d("Original: " + data.length);
    LogsUtils.d("De-Compressed: " + output.length);
    return output;
  }

  /**
   * Generates a 168-bit DESede key. Returns null if the algorithm is unavailable.
   */
  public static SecretKey getSecretKey() {
    SecretKey key = null;
    try {

      KeyGenerator keyGenerator = KeyGenerator.getInstance("DESede");
      keyGenerator.init(168);
      key = keyGenerator.generateKey();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return key;
  }

  /**
   * Decodes the hex string into raw key bytes; for example, 48 hex digits give a 24-byte key. A
   * null input returns null.
   */
  public static SecretKey getSecretKey(String key_generated) {
    if (key_generated == null)
      return null;
    byte[] data = hexStringToByteArray(key_generated);
    SecretKey secretKey = new SecretKeySpec(data, "DESede");
    return secretKey;
  }

  /**
   * Each pair of hex digits becomes one byte, with the first digit as the high four bits. For
   * example, "0A1F" gives {0x0A, 0x1F}. The length must be even, or charAt(i + 1) runs past the
   * end.
   */
  public static byte[] hexStringToByteArray(String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
          + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Unlike TextUtils.isEmpty, a string of only whitespace also counts as empty.
   */
  public static boolean isEmpty(String text) {
    return (text == null || text.trim().length() == 0);
  }

  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      // Masking with 0xFF keeps negative bytes from sign-extending. For example, (byte) 0xFF
      // becomes 255, which splits into the digits F and F.
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

}
