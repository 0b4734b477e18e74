/*
 * Registers the device with the device API. The Builder gathers a context and the device's name,
 * code and messaging token, build wraps them, and enqueueCall sends them as one map and hands the
 * outcome to the given listener. updateDeviceName sends only a new name for an existing device id.
 * Both calls run asynchronously through Retrofit, and when the listener is null their results are
 * dropped.
 */
package com.evtetro.sdk.intouch;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evtetro.sdk.intouch.api.InTouchCallback;
import com.evtetro.sdk.intouch.api.RetrofitApiClient;
import com.evtetro.sdk.intouch.auth.InTouchError;
import com.evtetro.sdk.intouch.callbacks.ICreateDeviceListener;
import com.evtetro.sdk.intouch.callbacks.IUpdateDeviceListener;
import com.evtetro.sdk.intouch.exception.ServicesException;
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the device with the InTouch device API (the request carries the stored access token)
 * and reports the returned device config.
 */
public final class InTouchCreateDevice {

    /**
     * The builder is kept whole, so enqueueCall reads its fields at call time, and later setter
     * calls on the same builder change what is sent.
     */
    private final Builder builder;

    private InTouchCreateDevice(Builder builder) {
        this.builder = builder;
    }

    public void enqueueCall(ICreateDeviceListener callbacks) {
        // Builder fields that were never set go into the map as null values.
        Map<String, String> device = new HashMap<>();
        device.put("deviceName", builder.deviceName);
        device.put("deviceCode", builder.deviceCode);
        device.put("fcmToken", builder.fcmToken);
        RetrofitApiClient.getInstance(builder.context).createDevice(device).enqueue(new InTouchCallback<DeviceResponse>() {
            @Override
            protected void onSuccess(DeviceResponse body) {
                // A successful status with no body becomes an UNKNOWN_ISSUE error with a null
                // code. It goes through this callback's own onError, so it reaches the listener
                // the same way.
                if (body == null) {
                    onError(InTouchError.UNKNOWN_ISSUE.toString(), null, "Empty device response");
                } else if (callbacks != null) {
                    callbacks.onSuccess(body);
                }
            }

            @Override
            protected void onError(String reason, String errorCode, String errorDescription) {
                // A cancelled call never gets here, because InTouchCallback drops cancelled
                // failures, so the listener then hears nothing.
                if (callbacks != null) {
                    callbacks.onError(reason, errorCode, errorDescription);
                }
            }
        });
    }

    /**
     * Renames a registered device through the same device API.
     */
    public static void updateDeviceName(@NonNull Context context, String deviceId, String deviceName, IUpdateDeviceListener callbacks) {
        Map<String, String> device = new HashMap<>();
        device.put("deviceName", deviceName);
        RetrofitApiClient.getInstance(context).updateDeviceName(deviceId, device).enqueue(new InTouchCallback<Void>() {
            @Override
            protected void onSuccess(Void body) {
                if (callbacks != null) {
                    callbacks.onSuccess();
                }
            }

            @Override
            protected void onError(String reason, String errorCode, String errorDescription) {
                if (callbacks != null) {
                    callbacks.onError(reason, errorCode, errorDescription);
                }
            }
        });
    }

    public static class Builder extends IntouchBuilder {

        private final Context context;
        private String deviceName;
        private String deviceCode;
        private String fcmToken;

        public Builder(@NonNull Context context) {
            this.context = context;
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
        public InTouchCreateDevice build() throws ServicesException {
            return new InTouchCreateDevice(this);
        }
    }
}
