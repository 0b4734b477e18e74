/*
 * Contract of the SDK's public entry point. initialize signs in with client credentials and
 * registers the device, and initTracking sets up tracking from the registration result. The
 * remaining methods start or stop tracking, set the notification look, pass in location, BLE and
 * in-dash data, and add or remove observers for tracking, location and device state.
 */
package com.evtetro.sdk.intouch.callbacks;

import android.location.Location;

import androidx.annotation.NonNull;

import com.evtetro.sdk.tracking.DeviceStateChangeObserver;
import com.evtetro.sdk.tracking.LocationChangeObserver;
import com.evtetro.sdk.tracking.TrackingStateObserver;
import com.evtetro.sdk.tracking.callbacks.ILocationUpdate;
import com.evtetro.sdk.tracking.core.db.vo.IndashParams;
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;

public interface IInTouchManager {

    /**
     * Every string is marked non-null; the result reaches callbacks, which may be null.
     */
    void initialize(@NonNull String clientId, @NonNull String clientSecret,
                    @NonNull String deviceName, @NonNull String deviceCode, @NonNull String fcmToken, IAuthListener callbacks);

    /**
     * Takes the DeviceResponse produced by device registration, the same type initialize's sign-in
     * flow stores.
     */
    void initTracking(@NonNull DeviceResponse deviceInfo);

    void updateDeviceName(String deviceId, String deviceName, IUpdateDeviceListener callbacks);

    String getDeviceId();

    void startTracking();

    void stopTracking();

    void addTrackingStateListener(TrackingStateObserver.OnTrackingStateChangeListener listener);

    void removeTrackingStateListener(TrackingStateObserver.OnTrackingStateChangeListener listener);

    /**
     * Each overload adds one argument to the one before: first the channel name, then the
     * importance.
     */
    void addNotificationIconsAndTitle(int smallIcon, int bigIcon, String title, String channelID);

    void addNotificationIconsAndTitle(int smallIcon, int bigIcon, String title, String channelID, String channelName);

    void addNotificationIconsAndTitle(int smallIcon, int bigIcon, String title, String channelID, String channelName, int importance);

    /**
     * Delivers the location through the callback instead of returning it.
     */
    void getCurrentLocation(final ILocationUpdate callbacks);

    void addLocationStateChangeListener(LocationChangeObserver.OnLocationStateChangeListener listener);

    void removeLocationStateChangeListener(LocationChangeObserver.OnLocationStateChangeListener listener);

    boolean isRunning();

    boolean isInitialized();

    void addDeviceStateChangeListener(DeviceStateChangeObserver.OnDeviceStateChangeListener listener);

    void removeDeviceStateChangeListener(DeviceStateChangeObserver.OnDeviceStateChangeListener listener);

    void setBleContent(Object bleContent);

    /**
     * Takes the time of the change separately from the Location, together with a moving flag.
     */
    void setManualLocation(long timeOfLocationChange, Location location, boolean isMoving);

    void setInDashParams(IndashParams inDashParams);

    IndashParams getInDashParams();
}
