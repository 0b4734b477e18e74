/*
 * Keeps the tracking SDK's process-wide manager. It saves client credentials and queues the
 * authentication call, passes listener registration on to the singleton observers, and switches
 * tracking on and off. The shared state lives in CorePreference. A saved initialization config is
 * what isInitialized, startTracking, stopTracking, getDeviceId and getOneTimeLocationUpdate test,
 * and initTracking(DeviceResponse) is what writes it. startTracking checks that config and
 * location permission, sets the beacon-enabled flag, then queues a WorkManager job tagged
 * "beacon". stopTracking clears the flag and cancels that work. One-shot location reads go through
 * getOneTimeLocation, which sends the fix to TcpController and reports it by local broadcast and
 * optional callback.
 */
package com.evtetro.sdk.tracking.base;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.evtetro.sdk.intouch.InTouchCreateDevice;
import com.evtetro.sdk.intouch.auth.InTouchError;
import com.evtetro.sdk.intouch.auth.IntouchAuthManager;
import com.evtetro.sdk.intouch.callbacks.IAuthListener;
import com.evtetro.sdk.intouch.callbacks.IUpdateDeviceListener;
import com.evtetro.sdk.tracking.DeviceStateChangeObserver;
import com.evtetro.sdk.tracking.InTouchConnectionObserver;
import com.evtetro.sdk.tracking.LocationChangeObserver;
import com.evtetro.sdk.tracking.LocationServiceStartWorker;
import com.evtetro.sdk.tracking.TrackingStateObserver;
import com.evtetro.sdk.tracking.callbacks.ILocationUpdate;
import com.evtetro.sdk.tracking.callbacks.ISdkManagerImpl;
import com.evtetro.sdk.tracking.core.CoreConfig;
import com.evtetro.sdk.tracking.core.db.LocationStorageProvider;
import com.evtetro.sdk.tracking.core.db.vo.IndashParams;
import com.evtetro.sdk.tracking.core.location.LocationEngineCallback;
import com.evtetro.sdk.tracking.core.location.LocationEngineProvider;
import com.evtetro.sdk.tracking.core.location.LocationEngineResult;
import com.evtetro.sdk.tracking.core.model.NotificationConfigData;
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;
import com.evtetro.sdk.tracking.core.service.BeaconTrackerService;
import com.evtetro.sdk.tracking.core.service.TcpController;
import com.evtetro.sdk.tracking.core.utils.CorePreference;
import com.evtetro.sdk.tracking.core.utils.CoreUtils;
import com.evtetro.sdk.tracking.core.utils.LogsUtils;
import com.evtetro.sdk.tracking.core.utils.PhoneStateUtils;
import com.evtetro.sdk.tracking.core.utils.Utils;
import com.evtetro.sdk.tracking.permission.CheckPermission;
import com.evtetro.sdk.tracking.permission.LocationPermissionActivity;
import com.evtetro.sdk.tracking.utils.LocationHelper;
import com.evtetro.sdk.tracking.utils.PhoneStateAndroidSUtils;
import com.evtetro.sdk.tracking.utils.Trace;
import com.evtetro.sdk.tracking.utils.TrackingError;

import timber.log.Timber;

final class SdkManagerImpl implements ISdkManagerImpl {
    /**
     * The single shared instance, created lazily by getInTouchController. Later calls keep the
     * Context from the first call and ignore their argument.
     */
    private static SdkManagerImpl sdkManager;
    private Context mContext;
    private String mDeviceName;
    /**
     * mBleContent and mIndashParams are plain in-memory values set and read back by the accessors
     * below. They are not written to CorePreference, so they do not survive the process.
     */
    private Object mBleContent;
    private IndashParams mIndashParams;
    /**
     * One tag shared by the start work request and by the cancel calls in stopTracking and
     * initTracking, so cancelling by it removes any pending start job.
     */
    private final static String BEACON_TAG = "beacon";


    static SdkManagerImpl getInTouchController(Context context) {
        if (sdkManager == null) {
            sdkManager = new SdkManagerImpl(context);
        }
        return sdkManager;
    }


    private SdkManagerImpl(Context context) {
        this.mContext = context;
    }

    @Override
    public void initialize(String deviceName, String clientId, String clientSecret, String deviceCode, IAuthListener oAuthCallBack) {
        // Passes a null FCM token, so the auth builder receives no token on this path.
        initialize(deviceName, clientId, clientSecret, deviceCode, null, oAuthCallBack);
    }

    void initialize(String deviceName, String clientId, String clientSecret, String deviceCode, String fcmToken, IAuthListener oAuthCallBack) {
        // Credentials are saved before the auth call is queued, so they are stored whatever the
        // outcome of authentication.
        CorePreference.getInstance().saveClientId(mContext, clientId);
        CorePreference.getInstance().saveClientSecret(mContext, clientSecret);
        IntouchAuthManager.Builder authenticationBuilder = new IntouchAuthManager.Builder(mContext)
                .setClientId(clientId)
                .setClientSecret(clientSecret)
                .setDeviceName(deviceName)
                .setDeviceCode(deviceCode)
                .setFcmToken(fcmToken);

        IntouchAuthManager authManager = authenticationBuilder.build();
        // The call is queued, so this method returns before authentication finishes; the result
        // reaches oAuthCallBack.
        authManager.enqueueCall(oAuthCallBack);
    }

    void updateDeviceName(String deviceId, String deviceName, IUpdateDeviceListener callbacks) {
        InTouchCreateDevice.updateDeviceName(mContext, deviceId, deviceName, callbacks);
    }

    void getCurrentLocation(ILocationUpdate callbacks) {
        // Unlike getOneTimeLocationUpdate, this path does no initialization check and never opens
        // the permission screen. A missing permission goes straight to callbacks.onError.
        getOneTimeLocation(callbacks);
    }

    @Override
    public void addNotificationIconsAndTitle(int smallIcon, int bigIcon, String title, String channelID, String channelName, int importance) {
        NotificationConfigData notificationConfigData = new NotificationConfigData(smallIcon, bigIcon, title, channelID, channelName, importance);
        // Only stored here; nothing is built or shown until the stored config is read elsewhere.
        CorePreference.getInstance().saveNotificationConfig(mContext, notificationConfigData);
    }

    @Override
    public void addLocationStateChangeListener(final LocationChangeObserver.OnLocationStateChangeListener listener) {
        // The registration is held by the observer singleton, not by this manager, so it lasts
        // until the matching remove method is called.
        LocationChangeObserver.getInstance().register(listener);
    }

    @Override
    public void removeLocationStateChangeListener(final LocationChangeObserver.OnLocationStateChangeListener listener) {
        LocationChangeObserver.getInstance().unregister(listener);
    }

    @Override
    public void addTrackingStateListener(final TrackingStateObserver.OnTrackingStateChangeListener listener) {
        TrackingStateObserver.getInstance().register(listener);
    }

    @Override
    public void removeTrackingStateListener(final TrackingStateObserver.OnTrackingStateChangeListener listener) {
        TrackingStateObserver.getInstance().unregister(listener);
    }

    @Override
    public void addInTouchConnectionObserver(final InTouchConnectionObserver.OnConnectionStateChangeListener listener) {
        InTouchConnectionObserver.getInstance().register(listener);
    }

    @Override
    public void removeInTouchConnectionObserver(final InTouchConnectionObserver.OnConnectionStateChangeListener listener) {
        InTouchConnectionObserver.getInstance().unregister(listener);
    }

    @Override
    public void addDeviceStateChangeObserver(DeviceStateChangeObserver.OnDeviceStateChangeListener listener) {
        DeviceStateChangeObserver.getInstance().register(listener);
    }

    @Override
    public void removeDeviceStateChangeObserver(DeviceStateChangeObserver.OnDeviceStateChangeListener listener) {
        DeviceStateChangeObserver.getInstance().unregister(listener);
    }

    @Override
    public void startTracking() {
        // A missing initialization config is reported as SDK_INITIALIZATION_ERROR to
        // tracking-state listeners, and the method returns, when the provider's manager also
        // reports not initialized.
        if (CorePreference.getInstance().getInitializationConfig(mContext) == null) {
            if (!SdkManagerProvider.getSdkManager(mContext).isInitialized()) {
                TrackingError trackingError = new TrackingError(InTouchError.SDK_INITIALIZATION_ERROR.getCode(),
                        InTouchError.SDK_INITIALIZATION_ERROR.getMessage());
                TrackingStateObserver.getInstance().onError(trackingError);
                return;
            }
            Timber.e(CheckPermission.TAG + "Cannot start tracking. SDK is not initialized");
        }
        // Without location permission tracking does not start and the enabled flag is left
        // unchanged. If the saved CoreConfig allows requesting, the permission activity opens in
        // tracking mode. Otherwise a TrackingError with code 3 and the permission text goes to
        // listeners.
        if (!CheckPermission.isLocationPermission(mContext)) {
            CoreConfig coreConfig = CorePreference.getInstance().getBeaconConfiguration(mContext);
            if (coreConfig != null && coreConfig.enableRequestPermissionIfMissing) {
                startLocationPermissionActivity(LocationPermissionActivity.LOCATION_MODE_TRACKING);
            } else {
                Timber.e("Location Permission not allowed");
                TrackingError trackingError = new TrackingError(3, CheckPermission.getPermissionText(mContext));
                TrackingStateObserver.getInstance().onError(trackingError);
            }
            return;
        }
        // The flag is set before initTracking runs. isRunning reads this flag, so from here on
        // isRunning depends only on whether BeaconTrackerService is running.
        CorePreference.getInstance().setBeaconEnabled(mContext, true);
        initTracking();
        // onStart fires as soon as the start job is queued, before the service itself is up.
        TrackingStateObserver.getInstance().onStart();
        LocationStorageProvider.getStorageEngine().schedule(45);

        // The class is looked up on the classpath first, so the topic subscription is skipped in
        // apps built without firebase-messaging.
        if (Utils.isOnClasspath("com.google.firebase.messaging.FirebaseMessaging")) {
            subscribeBeaconTopic();
        }
    }


    @Override
    public void stopTracking() {
        // Without a saved config this only logs: the flag, queued work and the service are left as
        // they are.
        if (!isInitialized()) {
            Timber.e("SDK is not initialized");
            return;
        }
        CorePreference.getInstance().setBeaconEnabled(mContext, false);
        // Cancelling the start worker after clearing the flag keeps a queued job from starting the
        // service again.
        WorkManager.getInstance(mContext).cancelAllWorkByTag(BEACON_TAG);

        // The service is stopped, and onStop is sent, only when BeaconTrackerService reports its
        // notification as showing; otherwise listeners get no onStop.
        if (BeaconTrackerService.IS_SHOWING_NOTIFICATION) {
            mContext.stopService(new Intent(mContext, BeaconTrackerService.class));
            TrackingStateObserver.getInstance().onStop();
        }

        // The phone-state helper is chosen by API level: Android 12 (S) and newer use
        // PhoneStateAndroidSUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PhoneStateAndroidSUtils.stopListen(mContext);
        } else {
            PhoneStateUtils.stopListen(mContext);
        }
        try {
            // Any exception from the unsubscribe is caught and dropped, so stopTracking still
            // returns normally.
            if (Utils.isOnClasspath("com.google.firebase.messaging.FirebaseMessaging")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(LocationHelper.getTOPIC_BEACON_ANDROID());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isRunning() {
        boolean isBeaconEnabled = CorePreference.getInstance().isBeaconEnabled(mContext);
        // Both must hold. Right after startTracking the flag is true but the service may not have
        // started yet, and this then returns false.
        return isBeaconEnabled && CoreUtils.isServiceRunning(mContext, BeaconTrackerService.class);
    }

    @Override
    public String getDeviceId() {
        Timber.d(CheckPermission.TAG + "get device id called");
        if (mContext == null) {
            return null;
        }
        // Returns null both for a null context and before initialization, so callers must handle
        // null.
        if (CorePreference.getInstance().getInitializationConfig(mContext) == null) {
            Timber.e(CheckPermission.TAG + "Beacon SDK is not initialized");
            return null;
        }
        return CoreUtils.getDeviceCode(mContext);
    }

    private void startLocationPermissionActivity(int mode) {
        Intent intent = new Intent(mContext, LocationPermissionActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity; Android
        // throws without it in that case.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(LocationPermissionActivity.KEY_IS_START_BEACON, true);
        intent.putExtra(LocationPermissionActivity.KEY_LOCATION_MODE, mode);
        mContext.startActivity(intent);
    }

    @Override
    public void initTracking() {
        // Skipped while already running, so repeated calls do not restart a live service.
        if (!isRunning()) {
            Trace.WriteLine("initTracking");
            // Tagged work is cancelled, then the job is queued under the unique name "InTouch"
            // with REPLACE, so at most one start job stays pending.
            WorkManager.getInstance(mContext)
                    .cancelAllWorkByTag(BEACON_TAG);

            OneTimeWorkRequest startTracking = new OneTimeWorkRequest.Builder(LocationServiceStartWorker.class)
                    .addTag(BEACON_TAG)
                    .build();
            WorkManager.getInstance(mContext).enqueueUniqueWork("InTouch", ExistingWorkPolicy.REPLACE, startTracking);
        }
    }

    @Override
    public void getOneTimeLocationUpdate() {

        DeviceResponse configResponse = CorePreference.getInstance().getInitializationConfig(mContext);
        CoreConfig coreConfig = CorePreference.getInstance().getBeaconConfiguration(mContext);

        // With no saved config this logs and returns, and no listener is told.
        if (configResponse == null) {
            Timber.e(CheckPermission.TAG + "Cannot start tracking. SDK is not initialized");
            return;
        }
        if (CorePreference.getInstance().getInitializationConfig(mContext) == null) {
            Timber.e(CheckPermission.TAG + "Cannot start tracking. SDK is not initialized");
            return;
        }
        // Uses the single-location permission check rather than the tracking one. If requesting is
        // allowed, the activity opens in single mode.
        if (!CheckPermission.checkSingleLocationPermission(mContext)) {
            if (coreConfig != null && coreConfig.enableRequestPermissionIfMissing) {
                startLocationPermissionActivity(LocationPermissionActivity.LOCATION_MODE_SINGLE);
            } else {
                Timber.e("Location Permission not allowed");
                TrackingError trackingError = new TrackingError(3, CheckPermission.getPermissionText(mContext));
                TrackingStateObserver.getInstance().onError(trackingError);
            }
            return;
        }
        // No callback is passed, so the result reaches callers only through the local broadcast.
        getOneTimeLocation(null);

    }

    @Override
    public boolean isInitialized() {
        // Only a saved DeviceResponse counts; credentials saved by initialize alone leave this
        // false.
        return CorePreference.getInstance().getInitializationConfig(mContext) != null;
    }

    @Override
    public void initTracking(DeviceResponse response) {
        // Only persists the response and starts no work. Afterwards isInitialized returns true.
        CorePreference.getInstance().saveInitializationConfig(mContext, response);
    }

    @Override
    public void setManualLocation(long locationTime, Location location, boolean isMoving) {
        // The controller is initialised before each send. isMoving is mapped to 0 when moving and
        // 3 otherwise in the argument that getOneTimeLocation always fills with 3.
        TcpController.getController().init(mContext);
        TcpController.getController().sendLocationContent(locationTime, location, null, 4, 0f, 0f, 0f, 0f,
                isMoving ? 0 : 3, null, 1, null, null, true);
    }

    @Override
    public void setInDashParams(IndashParams params) {
        mIndashParams = params;
    }

    @Override
    public void setBleContent(Object bleContent) {
        mBleContent = bleContent;
    }

    @Override
    public Object getBleContent() {
        return mBleContent;
    }

    @Override
    public IndashParams getInDashParams() {
        return mIndashParams;
    }

    private void subscribeBeaconTopic() {
        try {
            // The subscription completes asynchronously and its outcome is only logged. Exceptions
            // thrown while starting the call are caught, printed and traced.
            FirebaseMessaging.getInstance().subscribeToTopic(LocationHelper.getTOPIC_BEACON_ANDROID())
                    .addOnCompleteListener(task -> {
                        String msg = "Topic Subscribed";
                        if (!task.isSuccessful()) {
                            msg = "Subscribe Failed";
                        }
                        Timber.d(CheckPermission.TAG + " " + msg);
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Trace.WriteLine(e.getMessage());
        }
    }

    private void setTripStatus(int tripEvent) {
        // Hands the trip event straight to the storage engine; nothing is kept in this class.
        LocationStorageProvider.getStorageEngine().addLocationTripStatus(tripEvent);
    }

    private void getOneTimeLocation(ILocationUpdate callbacks) {
        // A missing permission is reported twice: a local broadcast with the ACTIVITY_ERROR_MSG
        // extra, and callbacks.onError when a callback is given.
        if (!CheckPermission.checkSingleLocationPermission(mContext)) {
            Intent broadcastIntent = new Intent("com.evtetro.beacon.BROADCAST_ACTION_LOCATION");
            broadcastIntent.putExtra("com.evtetro.beacon.ACTIVITY_ERROR_MSG", "Location permission access denied");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
            if (callbacks != null) callbacks.onError("Location permission access denied");
            return;
        }
        LocationEngineProvider.getBestLocationEngine(mContext.getApplicationContext())
                .getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
            @Override
            public void onSuccess(LocationEngineResult result) {
                Location location = result.getLastLocation();
                // A null last location produces no send, no broadcast and no callback, so a caller
                // gets neither onLocationUpdate nor onError.
                if (location != null) {
                    LogsUtils.d("" + new Gson().toJson(location));
                    TcpController.getController().init(mContext);
                    // The fix is sent with its own timestamp and with 3 in the same argument
                    // setManualLocation fills from isMoving.
                    TcpController.getController().sendLocationContent(location.getTime(), location, null, 4, 0f
                            , 0f, 0f, 0f,
                            3, null, 1, null, null, true);

                    // Success and failure share one broadcast action, so receivers tell them apart
                    // by whether ACTIVITY_EXTRA_LOCATION or ACTIVITY_ERROR_MSG is present.
                    Intent broadcastIntent = new Intent("com.evtetro.beacon.BROADCAST_ACTION_LOCATION");
                    broadcastIntent.putExtra("com.evtetro.beacon.ACTIVITY_EXTRA_LOCATION", location);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
                    if (callbacks != null) callbacks.onLocationUpdate(location);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                Intent broadcastIntent = new Intent("com.evtetro.beacon.BROADCAST_ACTION_LOCATION");
                // The message is whatever exception.getMessage returns, which may be null.
                broadcastIntent.putExtra("com.evtetro.beacon.ACTIVITY_ERROR_MSG", exception.getMessage());
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
                if (callbacks != null) callbacks.onError(exception.getMessage());
            }
        });
    }

}
