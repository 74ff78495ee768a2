package gps;

import java.util.Map;

/**
 * A GPS value: writes latitude and longitude into the map it wraps.
 */
public class CoordinateRow {

    private final Map<String, Object> row;

    public CoordinateRow(Map<String, Object> row) {
        this.row = row;
    }

    public void setLatitude(Double latitude) {
        row.put("latitude", latitude);
    }

    public void setLongitude(Double longitude) {
        row.put("longitude", longitude);
    }

    public Map<String, Object> getRow() {
        return row;
    }
}
