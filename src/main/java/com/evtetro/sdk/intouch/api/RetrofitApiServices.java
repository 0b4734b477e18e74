package com.evtetro.sdk.intouch.api;

import com.evtetro.sdk.intouch.auth.AuthenticationResponse;
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Token and beacon calls go to the token host (RetrofitApiClient.getOAuthApiClient), device calls
 * to the InTouch host (RetrofitApiClient.getInstance).
 */
public interface RetrofitApiServices {

    /**
     * Sent form-encoded; each params entry becomes one field.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Call<AuthenticationResponse> getOutPostToken(@FieldMap Map<String, String> params);

    /**
     * The payload is the hex text of the compressed and encrypted locations.
     */
    @POST("beacon/{trackingCode}")
    Call<Void> sendBeaconToInTouch(@Path("trackingCode") String trackingCode, @Body String payload);

    @POST("devices")
    Call<DeviceResponse> createDevice(@Body Map<String, String> device);

    @PUT("devices/{deviceId}")
    Call<Void> updateDeviceName(@Path("deviceId") String deviceId, @Body Map<String, String> device);
}
