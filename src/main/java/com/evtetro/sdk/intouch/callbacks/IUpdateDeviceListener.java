/*
 * Callback of a device update: bare success, or a failure's reason, code and description.
 */
package com.evtetro.sdk.intouch.callbacks;

public interface IUpdateDeviceListener {

    void onSuccess();

    void onError(String reason, String errorCode, String errorDescription);
}
