/*
 * Declares the tracking SDK's control surface: setup through initialize, the tracking lifecycle
 * through initTracking, startTracking, stopTracking and isRunning, adding and removing four kinds
 * of state listeners, and getters and setters for InDash parameters, BLE content and the device
 * ID. Its methods match ISdkManager's except the device state pair, named
 * addDeviceStateChangeObserver and removeDeviceStateChangeObserver here, so one class implementing
 * both interfaces must supply both spellings.
 */
package com.evtetro.sdk.tracking.callbacks;

import android.location.Location;

import com.evtetro.sdk.intouch.callbacks.IAuthListener;
import com.evtetro.sdk.tracking.DeviceStateChangeObserver;
import com.evtetro.sdk.tracking.InTouchConnectionObserver;
import com.evtetro.sdk.tracking.LocationChangeObserver;
import com.evtetro.sdk.tracking.TrackingStateObserver;
import com.evtetro.sdk.tracking.core.db.vo.IndashParams;
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;

public interface ISdkManagerImpl {

    void initialize(String clientId, String clientSecret, String devId, String userId, IAuthListener authListener);

    void initTracking();

    /**
     * Overload of the no-argument initTracking that takes a DeviceResponse.
     */
    void initTracking(DeviceResponse deviceResponse);

    boolean isRunning();

    void startTracking();

    void stopTracking();

    void setInDashParams(IndashParams inDashParams);

    void addTrackingStateListener(TrackingStateObserver.OnTrackingStateChangeListener trackingStateListener);

    void addLocationStateChangeListener(LocationChangeObserver.OnLocationStateChangeListener locationStateChangeListener);

    void addInTouchConnectionObserver(InTouchConnectionObserver.OnConnectionStateChangeListener connectionStateChangeListener);

    /**
     * Named Observer rather than Listener, unlike the other three add methods.
     */
    void addDeviceStateChangeObserver(DeviceStateChangeObserver.OnDeviceStateChangeListener deviceStateChangeListener);

    void removeTrackingStateListener(TrackingStateObserver.OnTrackingStateChangeListener trackingStateListener);

    void removeLocationStateChangeListener(LocationChangeObserver.OnLocationStateChangeListener locationStateChangeListener);

    void removeInTouchConnectionObserver(InTouchConnectionObserver.OnConnectionStateChangeListener connectionStateChangeListener);

    void removeDeviceStateChangeObserver(DeviceStateChangeObserver.OnDeviceStateChangeListener deviceStateChangeListener);

    boolean isInitialized();

    void addNotificationIconsAndTitle(int smallIcon, int bigIcon, String title, String channelID, String channelName, int importance);

    /**
     * BLE content is typed as Object, so callers of getBleContent must cast it themselves.
     */
    void setBleContent(Object bleContent);

    Object getBleContent();

    IndashParams getInDashParams();

    String getDeviceId();

    /**
     * Same signature as ISdkManager.setManualLocation: a time in milliseconds, the location, and
     * whether the device was moving.
     */
    void setManualLocation(long timeInMillis, Location location, boolean isMoving);

    /**
     * Returns nothing, so any location it obtains cannot come back through this call's return
     * value.
     */
    void getOneTimeLocationUpdate();

}
