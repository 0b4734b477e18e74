/*
 * Tests the singleton LocationChangeObserver, which fans one location event out to registered
 * listeners. Duplicate and null registrations are ignored, listeners are called in registration
 * order, and unregistering stops delivery. Since the instance is shared, the test unregisters both
 * listeners before it ends.
 */
package com.evtetro.sdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationChangeObserverTest {

    @Test
    public void fansOutToEachListenerOnceUntilUnregistered() {
        LocationChangeObserver observer = LocationChangeObserver.getInstance();
        List<String> calls = new ArrayList<>();
        LocationChangeObserver.OnLocationStateChangeListener first = (l, fake, accurate) -> calls.add("first " + fake + " " + accurate);
        LocationChangeObserver.OnLocationStateChangeListener second = (l, fake, accurate) -> calls.add("second " + l.getLatitude());
        observer.register(first);
        // A second registration of the same listener must not cause a second call.
        observer.register(first);
        observer.register(second);
        // Registering null is ignored and does not break delivery.
        observer.register(null);

        Location location = new Location("gps");
        location.setLatitude(12.5);
        observer.onLocationStateChange(location, false, true);
        // Each listener runs once, in the order of registration, receiving the location and both
        // flags unchanged.
        assertEquals(List.of("first false true", "second 12.5"), calls);

        observer.unregister(first);
        observer.unregister(second);
        observer.onLocationStateChange(location, true, false);
        // After both are unregistered the event reaches nobody, so the list still holds the first
        // two calls.
        assertEquals(2, calls.size());
        assertSame(observer, LocationChangeObserver.getInstance());
    }
}
