/*
 * Runs the SDK sign-in: sends a client-credentials token request with the builder's id and secret,
 * stores the returned access token, then registers the device and reports its entity id. The
 * builder collects the credentials and device details, and build wraps them without checks.
 * getCall also saves the id and secret in SecurityHelper, so the authenticator in
 * RetrofitApiClient can fetch a new token later. Outcomes reach the IAuthListener as onSuccess
 * with the entity id, or as onError with an InTouchError name, the HTTP code as text and the
 * server message.
 */
package com.evtetro.sdk.intouch.auth;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evtetro.sdk.intouch.InTouchCreateDevice;
import com.evtetro.sdk.intouch.IntouchBuilder;
import com.evtetro.sdk.intouch.api.RetrofitApiClient;
import com.evtetro.sdk.intouch.api.SecurityHelper;
import com.evtetro.sdk.intouch.callbacks.IAuthListener;
import com.evtetro.sdk.intouch.callbacks.ICreateDeviceListener;
import com.evtetro.sdk.intouch.exception.ServicesException;
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;
import com.evtetro.sdk.tracking.core.utils.CorePreference;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class IntouchAuthManager {

    /**
     * Cached by the first getCall; a Retrofit Call can run only once, so a second enqueueCall on
     * the same manager throws IllegalStateException.
     */
    private Call<AuthenticationResponse> call = null;
    protected Builder builder = null;

    private IntouchAuthManager(Builder builder) {
        this.builder = builder;
    }

    /**
     * callbacks may be null, and each path checks it before use; Retrofit on Android delivers
     * these callbacks on the main thread by default.
     */
    public void enqueueCall(IAuthListener callbacks) {
        getCall().enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(@NonNull Call<AuthenticationResponse> call, @NonNull Response<AuthenticationResponse> response) {
                handleResponse(response, callbacks);
            }

            @Override
            public void onFailure(@NonNull Call<AuthenticationResponse> call, @NonNull Throwable t) {
                // A cancelled call reports nothing to the listener.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    if (callbacks != null) {
                        callbacks.onError(InTouchError.UNKNOWN_ISSUE.toString(), null, null);
                    }
                }
            }
        });
    }

    private Call<AuthenticationResponse> getCall() {
        if (call != null) {
            return call;
        }
        // The same form fields authenticate sends when it refreshes the token.
        Map<String, String> map = new HashMap<>();
        map.put("grant_type", GrantType.CLIENT_CREDENTIALS.getGrantType());
        map.put("client_id", builder.ClientId);
        map.put("client_secret", builder.ClientSecret);

        // Keep client id and secret for later token refresh
        SecurityHelper.getInstance().setCIAndCSKey(builder.getContext(), builder.ClientId, builder.ClientSecret);

        // Built with the plain token client, so a 401 here is not retried and arrives in
        // handleResponse.
        call = RetrofitApiClient.getOAuthApiClient().getOutPostToken(map);

        return call;
    }

    private void handleResponse(final Response<AuthenticationResponse> response, final IAuthListener callbacks) {
        // A 2xx response with no body takes the error branch and is mapped by its status code, so
        // 204 becomes UNKNOWN_ISSUE.
        if (response.isSuccessful() && response.body() != null) {
            // Saved before device registration so the interceptor adds it to that request.
            SecurityHelper.getInstance().setAccessToken(builder.getContext(), response.body().getAccessToken());

            new InTouchCreateDevice.Builder(builder.context)
                    .setDeviceName(builder.deviceName)
                    .setDeviceCode(builder.deviceCode)
                    .setFcmToken(builder.fcmToken)
                    .build().enqueueCall(new ICreateDeviceListener() {
                @Override
                public void onSuccess(@NonNull DeviceResponse deviceStatusData) {
                    // The config is saved before the listener is told, so the listener can already
                    // read it.
                    CorePreference.getInstance().saveInitializationConfig(builder.context, deviceStatusData);

                    if (callbacks != null) {
                        callbacks.onSuccess(deviceStatusData.getEntityId());
                    }
                }

                @Override
                public void onError(String reason, String errorCode, String errorDescription) {
                    if (callbacks != null) {
                        callbacks.onError(reason, errorCode, errorDescription);
                    }
                }
            });
        } else {
            String error = "";
            // Example: a 403 gives LIMIT_EXCEEDED, passed on with code "403" and the HTTP message;
            // any unlisted code gives UNKNOWN_ISSUE.
            switch (response.code()) {
                case 401:
                    error = InTouchError.ACCESS_DENIED.toString();
                    break;

                case 400:
                    error = InTouchError.INVALID_REQUEST.toString();
                    break;

                case 503:
                    error = InTouchError.SERVER_MAINTENANCE_BREAK.toString();
                    break;

                case 403:
                    error = InTouchError.LIMIT_EXCEEDED.toString();
                    break;

                case 500:
                    error = InTouchError.SERVER_ERROR.toString();
                    break;

                default:
                    error = InTouchError.UNKNOWN_ISSUE.toString();
                    break;
            }
            if (callbacks != null) {
                callbacks.onError(error, "" + response.code(), response.message());
            }
        }
    }

    /**
     * Text sent as the grant_type form field; only CLIENT_CREDENTIALS is used in the code here.
     */
    public enum GrantType {
        CLIENT_CREDENTIALS("client_credentials"),
        PASSWORD("password"),
        REFRESH_TOKEN("refresh_token"),
        SOCIAL("social");

        private String grantType;

        GrantType(String grantType) {
            this.grantType = grantType;
        }

        public String getGrantType() {
            return grantType;
        }
    }
    /**
     * Setters return the builder for chaining; only the context is taken in the constructor, and
     * the other fields stay null unless set.
     */
    public static class Builder extends IntouchBuilder {

        private final Context context;
        private String ClientId;
        private String ClientSecret;
        private String deviceName;
        private String deviceCode;
        private String fcmToken;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public Builder setClientId(String clientId) {
            ClientId = clientId;
            return this;
        }

        public Builder setClientSecret(String clientSecret) {
            ClientSecret = clientSecret;
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setDeviceCode(String deviceCode) {
            this.deviceCode = deviceCode;
            return this;
        }

        public Builder setFcmToken(String fcmToken) {
            this.fcmToken = fcmToken;
            return this;
        }

        @NonNull
        @Override
        public IntouchAuthManager build() throws ServicesException {
            return new IntouchAuthManager(this);
        }
    }
}
