/*
 * Callback of device registration: the returned device config, or the failure's reason, code and
 * description.
 */
package com.evtetro.sdk.intouch.callbacks;

import androidx.annotation.NonNull;

import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;

public interface ICreateDeviceListener {

    void onSuccess(@NonNull DeviceResponse deviceStatusData);

    void onError(String reason, String errorCode, String errorDescription);
}
