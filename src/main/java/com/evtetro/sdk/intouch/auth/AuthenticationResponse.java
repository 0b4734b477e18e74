package com.evtetro.sdk.intouch.auth;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the client-credentials token answer.
 */
public class AuthenticationResponse {

    /**
     * Filled by Gson from access_token; null when the answer lacks that field.
     */
    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
