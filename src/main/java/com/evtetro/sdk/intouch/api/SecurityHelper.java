/*
 * Stores and reads the access token and the client id and secret in the SDK's shared preferences,
 * through one eagerly made instance.
 */
package com.evtetro.sdk.intouch.api;

import android.content.Context;

import com.evtetro.sdk.tracking.core.utils.CorePreference;

/**
 * Keeps the access token and the client credentials used to renew it, in the SDK's preferences.
 */
public final class SecurityHelper {

    private static final String KEY_ACCESS_TOKEN = "key_access_token";
    private static final SecurityHelper INSTANCE = new SecurityHelper();

    private SecurityHelper() {
    }

    public static SecurityHelper getInstance() {
        return INSTANCE;
    }

    public String getAccessToken(Context context) {
        // Returns null until a token has been stored.
        return CorePreference.getInstance().getSharedPreferences(context).getString(KEY_ACCESS_TOKEN, null);
    }

    public void setAccessToken(Context context, String accessToken) {
        // commit() writes synchronously, so a getAccessToken right after sees the new token.
        CorePreference.getInstance().getSharedPreferences(context).edit().putString(KEY_ACCESS_TOKEN, accessToken).commit();
    }

    /**
     * The id and secret go through CorePreference's own accessors rather than a key of this class.
     */
    public void setCIAndCSKey(Context context, String clientId, String clientSecret) {
        CorePreference.getInstance().saveClientId(context, clientId);
        CorePreference.getInstance().saveClientSecret(context, clientSecret);
    }

    public String getCI(Context context) {
        return CorePreference.getInstance().getClientId(context);
    }

    public String getCS(Context context) {
        return CorePreference.getInstance().getClientSecret(context);
    }
}
