package filter;

import android.content.Context;
import android.location.Location;

/**
 * Decides whether a new fix is taken. A fix closer to the last taken one than the filter level
 * (metres) is dropped as a repeat; a level of Integer.MIN_VALUE turns that check off. With the
 * filter enabled, a fix also needs a 3D solution (four satellites used) and dilution values, where
 * known, of at most MAX_DILUTION.
 */
public class LocationFilter {

    public static final double MAX_DILUTION = 5.0;

    private final Context context;
    private boolean filterEnabled;
    private int filterLevel;
    private int satelliteCount;
    private double pdop = -1;
    private double hdop = -1;

    public LocationFilter(Context context) {
        this.context = context;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    public void setFilterLevel(int filterLevel) {
        this.filterLevel = filterLevel;
    }

    public void setSatelliteCount(int satelliteCount) {
        this.satelliteCount = satelliteCount;
    }

    public void setPdop(double pdop) {
        this.pdop = pdop;
    }

    public void setHdop(double hdop) {
        this.hdop = hdop;
    }

    public Result check(Location location, Location lastLocation) {
        if (location == null) {
            return new Result(false, "no fix");
        }
        if (lastLocation != null && location.distanceTo(lastLocation) < filterLevel) {
            return new Result(false, "closer than " + filterLevel + " m to the last fix");
        }
        if (filterEnabled) {
            if (satelliteCount < 4) {
                return new Result(false, "only " + satelliteCount + " satellites used");
            }
            if (pdop > MAX_DILUTION || hdop > MAX_DILUTION) {
                return new Result(false, "dilution too high: pdop " + pdop + ", hdop " + hdop);
            }
        }
        return new Result(true, null);
    }

    public static final class Result {
        private final boolean accepted;
        private final String reason;

        Result(boolean accepted, String reason) {
            this.accepted = accepted;
            this.reason = reason;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public String getReason() {
            return reason;
        }
    }
}
