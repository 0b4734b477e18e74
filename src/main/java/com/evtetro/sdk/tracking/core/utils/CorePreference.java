/*
 * Stores SDK settings in one private SharedPreferences file through a lazily created shared
 * instance. Flags are kept as plain booleans and longs. Configuration objects are saved as Gson
 * JSON and parsed back on read. A parse failure is caught and turned into a null result, except
 * for the beacon configuration, which falls back to a default. Every save method that is passed
 * null wipes the whole file, not just its own key.
 */
package com.evtetro.sdk.tracking.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.evtetro.sdk.tracking.core.CoreConfig;
import com.evtetro.sdk.tracking.core.model.NotificationConfigData;
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;

public class CorePreference {

  /**
   * Name of the single preferences file that holds every key below.
   */
  private static final String PREF_USER = "com.mmi.beacon.settings";
  /**
   * Created on first use by getInstance(); later calls reuse it.
   */
  private static CorePreference sharedPref;
  private static final String PREF_BEACON_ENABLED = "beacon_enabled";
  private static final String PREF_HIGH_PING_FREQUENCY = "high_ping_frequency";
  private static final String PREF_SHARING_WITH_USERS = "sharing_with_users";
  private final String KEY_BEACON_CONFIG_DATA = "key_beacon_config_data";
  private final String KEY_NOTIFICATION_CONFIG_DATA = "key_notification_config_data";
  private final String KEY_CLIENT_ID_DATA = "key_client_Key_data";
  private final String KEY_CLIENT_SECRET_DATA = "key_client_SECRET_data";
  private final String KEY_INITIALIZATION_DATA = "key_initialization_data";
  private SharedPreferences sharedPreferences;

  public static CorePreference getInstance() {
    if (sharedPref == null) {
      sharedPref = new CorePreference();
    }
    return sharedPref;
  }

  /**
   * Caches the preferences obtained from the first context passed in; later calls return that
   * cached object and ignore their ctx argument.
   */
  public SharedPreferences getSharedPreferences(Context ctx) {
    if (sharedPreferences == null) {
      sharedPreferences = ctx.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
    }
    return sharedPreferences;
  }

  public void setBeaconEnabled(Context ctx, boolean enabled) {
    getSharedPreferences(ctx).edit().putBoolean(PREF_BEACON_ENABLED, enabled).apply();
  }

  public boolean isBeaconEnabled(Context ctx) {
    return getSharedPreferences(ctx).getBoolean(PREF_BEACON_ENABLED, false);
  }

  /**
   * Returns 0 when no value has been stored; nothing in this class writes this key.
   */
  public long getHighFrequencyThreshold(Context ctx) {
    return getSharedPreferences(ctx).getLong(PREF_HIGH_PING_FREQUENCY, 0);
  }

  /**
   * Removes every key in the file, including the client id, the client secret and all stored
   * configurations.
   */
  public void clear(Context ctx) {
    getSharedPreferences(ctx).edit().clear().apply();
  }

  /**
   * True means the JSON write was queued with apply(), which writes to disk in the background.
   * Passing null clears the entire file and returns false.
   */
  public Boolean setBeaconConfiguration(Context context, CoreConfig beaconConfig) {
    if (beaconConfig != null) {
      try {
        getSharedPreferences(context).edit().putString(KEY_BEACON_CONFIG_DATA, new Gson().toJson(beaconConfig, CoreConfig.class)).apply();
        return true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      clear(context);
    }
    return false;
  }

  /**
   * Falls back to a default from CoreConfig.Builder when nothing is stored or the JSON fails to
   * parse. Callers such as TcpController.init therefore get a built config instead of null in
   * those cases.
   */
  public CoreConfig getBeaconConfiguration(Context context) {
    CoreConfig beaconConfig = null;

    try {
      String userString = getSharedPreferences(context).getString(KEY_BEACON_CONFIG_DATA, null);
      if (userString != null) {
        beaconConfig = new Gson().fromJson(userString, CoreConfig.class);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (beaconConfig == null) {
      return new CoreConfig.Builder(context).build();
    }

    return beaconConfig;
  }

  /**
   * commit() writes synchronously on the calling thread. Its result is not checked, so true only
   * means no exception was thrown.
   */
  public Boolean saveNotificationConfig(Context context, NotificationConfigData notificationConfig) {
    if (notificationConfig != null) {
      try {
        getSharedPreferences(context).edit().putString(KEY_NOTIFICATION_CONFIG_DATA, new Gson().toJson(notificationConfig, NotificationConfigData.class)).commit();
        return true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      clear(context);
    }
    return false;
  }

  /**
   * Returns null when the key is absent or the stored JSON cannot be parsed.
   */
  public NotificationConfigData getNotificationConfig(Context context) {
    NotificationConfigData notificationConfig = null;
    try {
      String userString = getSharedPreferences(context).getString(KEY_NOTIFICATION_CONFIG_DATA, null);
      if (userString != null) {
        notificationConfig = new Gson().fromJson(userString, NotificationConfigData.class);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return notificationConfig;
  }

  /**
   * Returns null when no initialization config has been saved.
   */
  public String getTrackingCode(Context context) {
    DeviceResponse initializationConfig = getInitializationConfig(context);
    if (initializationConfig != null) {
      return initializationConfig.getTrackingCode();
    }
    return null;
  }

  public String getClientId(Context context) {
    String clientKey = null;
    try {
      clientKey = getSharedPreferences(context).getString(KEY_CLIENT_ID_DATA, null);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return clientKey;
  }

  /**
   * Same rule as the other savers: null clears the whole file rather than removing only the client
   * id.
   */
  public Boolean saveClientId(Context context, String strClientKey) {
    if (strClientKey != null) {
      try {
        getSharedPreferences(context).edit().putString(KEY_CLIENT_ID_DATA, strClientKey).commit();
        return true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      clear(context);
    }
    return false;
  }


  public String getClientSecret(Context context) {
    String clientSecret = null;
    try {
      clientSecret = getSharedPreferences(context).getString(KEY_CLIENT_SECRET_DATA, null);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return clientSecret;
  }

  public Boolean saveClientSecret(Context context, String clientSecret) {
    if (clientSecret != null) {
      try {
        getSharedPreferences(context).edit().putString(KEY_CLIENT_SECRET_DATA, clientSecret).commit();
        return true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      clear(context);
    }
    return false;
  }

  /**
   * The saved DeviceResponse provides the key and tracking code that TcpController needs to build
   * location frames.
   */
  public Boolean saveInitializationConfig(Context context, DeviceResponse deviceConfig) {
    if (deviceConfig != null) {
      try {
        getSharedPreferences(context).edit().putString(KEY_INITIALIZATION_DATA, new Gson().toJson(deviceConfig, DeviceResponse.class)).commit();
        return true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      clear(context);
    }
    return false;
  }

  public DeviceResponse getInitializationConfig(Context context) {
    DeviceResponse initializationConfig = null;
    try {
      String string = getSharedPreferences(context).getString(KEY_INITIALIZATION_DATA, null);
      if (string != null) {
        initializationConfig = new Gson().fromJson(string, DeviceResponse.class);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return initializationConfig;
  }

  public void setSharingEnabled(Context ctx, boolean enabled) {
    getSharedPreferences(ctx).edit().putBoolean(PREF_SHARING_WITH_USERS, enabled).apply();
  }

  /**
   * True only when both the sharing flag and the beacon flag are set; each defaults to false.
   */
  public boolean isSharingEnabled(Context ctx) {
    return getSharedPreferences(ctx).getBoolean(PREF_SHARING_WITH_USERS, false) && isBeaconEnabled(ctx);
  }

}
