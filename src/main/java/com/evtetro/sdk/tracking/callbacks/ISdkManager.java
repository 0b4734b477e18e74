package com.evtetro.sdk.tracking.callbacks;

import android.location.Location;

import com.evtetro.sdk.intouch.callbacks.IAuthListener;
import com.evtetro.sdk.tracking.DeviceStateChangeObserver;
import com.evtetro.sdk.tracking.InTouchConnectionObserver;
import com.evtetro.sdk.tracking.LocationChangeObserver;
import com.evtetro.sdk.tracking.TrackingStateObserver;
import com.evtetro.sdk.tracking.core.db.vo.IndashParams;
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;

/**
 * Interface for the Evtetro Tracking SDK Manager.
 *
 */
public interface ISdkManager {

    /**
     * Initializes the SDK with the provided parameters.
     *
     * @param clientId     The client ID.
     * @param clientSecret The client secret.
     * @param devId        The device ID.
     * @param userId       The user ID.
     * @param authListener The authentication listener.
     */
    void initialize(String clientId, String clientSecret, String devId, String userId, IAuthListener authListener);

    /**
     * Initializes tracking without specifying a device response.
     */
    void initTracking();

    /**
     * Initializes tracking with the specified device response.
     *
     * @param deviceResponse The device response.
     */
    void initTracking(DeviceResponse deviceResponse);

    /**
     * Checks if tracking is currently running.
     *
     * @return true if tracking is running, false otherwise.
     */
    boolean isRunning();

    /**
     * Starts tracking.
     */
    void startTracking();

    /**
     * Stops tracking.
     */
    void stopTracking();

    /**
     * Sets the InDash parameters.
     *
     * @param inDashParams The InDash parameters.
     */
    void setInDashParams(IndashParams inDashParams);

    /**
     * Adds a tracking state listener.
     *
     * @param trackingStateListener The tracking state listener.
     */
    void addTrackingStateListener(TrackingStateObserver.OnTrackingStateChangeListener trackingStateListener);

    /**
     * Adds a location state change listener.
     *
     * @param locationStateChangeListener The location state change listener.
     */
    void addLocationStateChangeListener(LocationChangeObserver.OnLocationStateChangeListener locationStateChangeListener);

    /**
     * Adds an InTouch connection observer.
     *
     * @param connectionStateChangeListener The connection state change listener.
     */
    void addInTouchConnectionObserver(InTouchConnectionObserver.OnConnectionStateChangeListener connectionStateChangeListener);

    /**
     * Adds a device state change listener.
     *
     * @param deviceStateChangeListener The device state change listener.
     */
    void addDeviceStateChangeListener(DeviceStateChangeObserver.OnDeviceStateChangeListener deviceStateChangeListener);

    /**
     * Removes a tracking state listener.
     *
     * @param trackingStateListener The tracking state listener.
     */
    void removeTrackingStateListener(TrackingStateObserver.OnTrackingStateChangeListener trackingStateListener);

    /**
     * Removes a location state change listener.
     *
     * @param locationStateChangeListener The location state change listener.
     */
    void removeLocationStateChangeListener(LocationChangeObserver.OnLocationStateChangeListener locationStateChangeListener);

    /**
     * Removes an InTouch connection observer.
     *
     * @param connectionStateChangeListener The connection state change listener.
     */
    void removeInTouchConnectionObserver(InTouchConnectionObserver.OnConnectionStateChangeListener connectionStateChangeListener);

    /**
     * Removes a device state change listener.
     *
     * @param deviceStateChangeListener The device state change listener.
     */
    void removeDeviceStateChangeListener(DeviceStateChangeObserver.OnDeviceStateChangeListener deviceStateChangeListener);

    /**
     * Checks if the SDK is initialized.
     *
     * @return true if the SDK is initialized, false otherwise.
     */
    boolean isInitialized();

    /**
     * Adds notification icons and title.
     *
     * @param smallIcon   The small icon.
     * @param bigIcon     The large icon.
     * @param title       The title.
     * @param channelID   The notification channel ID.
     * @param channelName The notification channel name.
     * @param importance  The notification channel importance.
     */
    void addNotificationIconsAndTitle(int smallIcon, int bigIcon, String title, String channelID, String channelName, int importance);

    /**
     * Sets the BLE content.
     *
     * @param bleContent The BLE content.
     */
    void setBleContent(Object bleContent);

    /**
     * Gets the BLE content.
     *
     * @return The BLE content.
     */
    Object getBleContent();

    /**
     * Gets the InDash parameters.
     *
     * @return The InDash parameters.
     */
    IndashParams getInDashParams();

    /**
     * Gets the device ID.
     *
     * @return The device ID.
     */
    String getDeviceId();

    /**
     * Records a location supplied by the caller instead of one read from the device, stamped with
     * the given time in milliseconds. The isMoving flag is passed alongside the fix, so the caller
     * reports whether the device was moving when it was taken.
     */
    void setManualLocation(long timeInMillis, Location location, boolean isMoving);

    /**
     * Asks for a single location fix; the void return means the result never comes back from this
     * call and has to arrive by some other path, such as the location listeners added through this
     * interface.
     */
    void getOneTimeLocationUpdate();


}
