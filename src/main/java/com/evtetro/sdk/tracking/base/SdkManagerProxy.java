/*
 * Exposes the wrapped SdkManagerImpl through the public ISdkManager and IInTouchManager
 * interfaces, holding no state of its own besides that reference. Most methods pass their
 * arguments through unchanged. Three places differ: the six-argument initialize takes clientId
 * first and reorders for the implementation, the shorter notification overloads fill in defaults
 * and funnel into the six-argument one, and the device-state listener methods map onto the
 * implementation's Observer-named methods.
 */
package com.evtetro.sdk.tracking.base;

import android.location.Location;

import com.evtetro.sdk.intouch.callbacks.IAuthListener;
import com.evtetro.sdk.intouch.callbacks.IInTouchManager;
import com.evtetro.sdk.intouch.callbacks.IUpdateDeviceListener;
import com.evtetro.sdk.tracking.DeviceStateChangeObserver;
import com.evtetro.sdk.tracking.InTouchConnectionObserver;
import com.evtetro.sdk.tracking.LocationChangeObserver;
import com.evtetro.sdk.tracking.TrackingStateObserver;
import com.evtetro.sdk.tracking.callbacks.ILocationUpdate;
import com.evtetro.sdk.tracking.callbacks.ISdkManager;
import com.evtetro.sdk.tracking.core.db.vo.IndashParams;
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;
import com.evtetro.sdk.tracking.core.service.NotificationHelper;

/*
 * Implements ISdkManager and IInTouchManager by delegating every public call to SdkManagerImpl
 */
class SdkManagerProxy implements ISdkManager, IInTouchManager {
    /**
     * Every call goes through this reference, so it must be non-null when the proxy is built.
     */
    private SdkManagerImpl sdkManager;

    public SdkManagerProxy(SdkManagerImpl sdkManager) {
        this.sdkManager = sdkManager;
    }

    @Override
    public void initialize(String deviceName, String clientId, String clientSecret, String deviceCode, IAuthListener oAuthCallBack) {
        sdkManager.initialize(deviceName, clientId, clientSecret, deviceCode, oAuthCallBack);
    }

    @Override
    public void initialize(String clientId, String clientSecret, String deviceName, String deviceCode, String fcmToken, IAuthListener callbacks) {
        // The public signature puts clientId and clientSecret before deviceName; here they are
        // passed in the implementation's deviceName-first order.
        sdkManager.initialize(deviceName, clientId, clientSecret, deviceCode, fcmToken, callbacks);
    }

    @Override
    public void updateDeviceName(String deviceId, String deviceName, IUpdateDeviceListener callbacks) {
        sdkManager.updateDeviceName(deviceId, deviceName, callbacks);
    }

    @Override
    public void getCurrentLocation(ILocationUpdate callbacks) {
        sdkManager.getCurrentLocation(callbacks);
    }

    /**
     * The channel name defaults to the title.
     */
    @Override
    public void addNotificationIconsAndTitle(int smallIcon, int bigIcon, String title, String channelID) {
        // The title doubles as the channel name; for example, a title of "Trip" gives a channel
        // named "Trip".
        addNotificationIconsAndTitle(smallIcon, bigIcon, title, channelID, title);
    }

    @Override
    public void addNotificationIconsAndTitle(int smallIcon, int bigIcon, String title, String channelID, String channelName) {
        // Importance falls back to NotificationHelper.DEFAULT_IMPORTANCE before reaching the
        // implementation.
        addNotificationIconsAndTitle(smallIcon, bigIcon, title, channelID, channelName, NotificationHelper.DEFAULT_IMPORTANCE);
    }

    @Override
    public void addNotificationIconsAndTitle(int smallIcon, int bigIcon, String title, String channelID, String channelName, int importance) {
        sdkManager.addNotificationIconsAndTitle(smallIcon, bigIcon, title, channelID, channelName, importance);
    }

    @Override
    public void addLocationStateChangeListener(LocationChangeObserver.OnLocationStateChangeListener listener) {
        sdkManager.addLocationStateChangeListener(listener);
    }

    @Override
    public void removeLocationStateChangeListener(LocationChangeObserver.OnLocationStateChangeListener listener) {
        sdkManager.removeLocationStateChangeListener(listener);
    }

    @Override
    public void addTrackingStateListener(TrackingStateObserver.OnTrackingStateChangeListener listener) {
        sdkManager.addTrackingStateListener(listener);
    }

    @Override
    public void removeTrackingStateListener(TrackingStateObserver.OnTrackingStateChangeListener listener) {
        sdkManager.removeTrackingStateListener(listener);
    }

    @Override
    public void addDeviceStateChangeListener(DeviceStateChangeObserver.OnDeviceStateChangeListener listener) {
        // The public Listener-named methods map to the implementation's Observer-named ones, which
        // use the same DeviceStateChangeObserver singleton.
        sdkManager.addDeviceStateChangeObserver(listener);
    }

    @Override
    public void removeDeviceStateChangeListener(DeviceStateChangeObserver.OnDeviceStateChangeListener listener) {
        sdkManager.removeDeviceStateChangeObserver(listener);
    }

    @Override
    public void startTracking() {
        // No checks are added here; initialization, permission and scheduling are all handled by
        // the implementation.
        sdkManager.startTracking();
    }

    @Override
    public void stopTracking() {
        sdkManager.stopTracking();
    }

    @Override
    public boolean isRunning() {
        return sdkManager.isRunning();
    }

    @Override
    public String getDeviceId() {
        return sdkManager.getDeviceId();
    }

    @Override
    public void initTracking() {
        // The no-argument form queues the start worker; the overload taking a DeviceResponse only
        // saves that config.
        sdkManager.initTracking();
    }

    @Override
    public void getOneTimeLocationUpdate() {
        sdkManager.getOneTimeLocationUpdate();
    }

    @Override
    public boolean isInitialized() {
        return sdkManager.isInitialized();
    }

    @Override
    public void initTracking(DeviceResponse response) {
        // Saves the config, which is what makes isInitialized return true.
        sdkManager.initTracking(response);
    }

    @Override
    public void setManualLocation(long locationTime, Location location, boolean isMoving) {
        // Sends a location supplied by the caller instead of reading one from a location engine.
        sdkManager.setManualLocation(locationTime, location, isMoving);
    }

    @Override
    public void setInDashParams(IndashParams params) {
        // These values are stored on the wrapped SdkManagerImpl, not in the proxy, so they are
        // read back from there.
        sdkManager.setInDashParams(params);
    }

    @Override
    public void setBleContent(Object bleContent) {
        sdkManager.setBleContent(bleContent);
    }

    @Override
    public Object getBleContent() {
        return sdkManager.getBleContent();
    }

    @Override
    public IndashParams getInDashParams() {
        return sdkManager.getInDashParams();
    }

    @Override
    public void addInTouchConnectionObserver(InTouchConnectionObserver.OnConnectionStateChangeListener listener) {
        sdkManager.addInTouchConnectionObserver(listener);
    }

    @Override
    public void removeInTouchConnectionObserver(InTouchConnectionObserver.OnConnectionStateChangeListener listener) {
        sdkManager.removeInTouchConnectionObserver(listener);
    }
}
