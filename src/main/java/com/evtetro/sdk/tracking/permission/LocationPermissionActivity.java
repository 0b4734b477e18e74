/*
 * Requests fine and coarse location once and checks the result against the mode and start flag in
 * its intent. It hands the outcome to the ISdkManager from SdkManagerProvider or to
 * TrackingStateObserver, then closes itself in every case. The activity sets no layout; its work
 * happens in the permission callback.
 */
package com.evtetro.sdk.tracking.permission;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.evtetro.sdk.tracking.TrackingStateObserver;
import com.evtetro.sdk.tracking.base.SdkManagerProvider;
import com.evtetro.sdk.tracking.callbacks.ISdkManager;
import com.evtetro.sdk.tracking.utils.TrackingError;

/**
 * Opened by the SDK when the location permission is missing: asks for it, then starts tracking
 * (LOCATION_MODE_TRACKING) or takes the single fix (LOCATION_MODE_SINGLE). A refusal reaches the
 * tracking state listeners as error 3.
 */
public class LocationPermissionActivity extends Activity {
    public static final String KEY_IS_START_BEACON = "key_is_start_beacon";
    public static final String KEY_LOCATION_MODE = "key_location_mode";
    public static final int LOCATION_MODE_TRACKING = 1;
    public static final int LOCATION_MODE_SINGLE = 2;
    private static final int REQUEST_LOCATION = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the activity is recreated with saved state, so a rotation does not raise a
        // second request while the first is pending.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A missing mode extra counts as tracking; only an explicit LOCATION_MODE_SINGLE (2)
        // selects the single fix.
        boolean single = getIntent().getIntExtra(KEY_LOCATION_MODE, LOCATION_MODE_TRACKING) == LOCATION_MODE_SINGLE;
        ISdkManager sdkManager = SdkManagerProvider.getSdkManager(getApplicationContext());
        if (single && CheckPermission.checkSingleLocationPermission(this)) {
            sdkManager.getOneTimeLocationUpdate();
        } else if (!single && CheckPermission.isLocationPermission(this)) {
            // If fine location is granted but KEY_IS_START_BEACON is absent or false, nothing is
            // started and no error is sent.
            if (getIntent().getBooleanExtra(KEY_IS_START_BEACON, false)) {
                sdkManager.startTracking();
            }
        } else {
            TrackingStateObserver.getInstance().onError(new TrackingError(3, CheckPermission.getPermissionText(this)));
        }
        finish();
    }
}
