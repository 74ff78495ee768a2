package gps;

import android.location.Location;

/**
 * Receives every fix of a location provider, unfiltered.
 */
public interface LocationChangeListener {

    void onLocationChanged(Location location);
}
