package gps;

import android.location.Location;

/**
 * Receives the fixes a location provider accepted.
 */
public interface LocationConsumer {

    void onLocation(Location location);
}
