package com.evtetro.sdk.tracking.core.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

/**
 * The fixes of one delivery, latest last; no fix for an unknown last location.
 */
public class LocationEngineResult {
    private final List<Location> locations;

    public LocationEngineResult(Location location) {
        // Zero or one fix, in an immutable list: adding to it throws
        // UnsupportedOperationException.
        locations = location == null ? Collections.emptyList() : Collections.singletonList(location);
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Location getLastLocation() {
        // Returns null for an empty result, which is how an unknown last location looks.
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
