/*
 * Stores a latitude/longitude pair, tagged GPS, with both coordinates rounded to eight decimal
 * places on set. A format pattern with positional arguments controls the text: argument 1 is
 * latitude and argument 2 is longitude. Coordinates can also be read by column name. clone copies
 * through JSON and then carries the format over explicitly.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.storage.GnValue;

public class DtGps extends GnValue implements DtWithFormat {

    private static final long serialVersionUID = -6223501037001153206L;
    /**
     * Yields "latitude:longitude", for example "52.5:13.4".
     */
    private static final String DEFAULT_FORMAT = "%1$s:%2$s";

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    private double latitude;
    private double longitude;

    private String format = DEFAULT_FORMAT;


    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    @Override
    public DataType getDataType() {
        return DataType.GPS;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getValueByColumnName(String columnName) {
        // Any column name other than the two constants returns 0, which can't be told apart from a
        // real zero coordinate.
        double value = 0;
        switch (columnName) {
            case LATITUDE:
                value = latitude;
                break;
            case LONGITUDE:
                value = longitude;
                break;
            default:
                break;
        }
        return value;
    }

    @Override
    public void setFormat(String f) {
        // The word "default" restores DEFAULT_FORMAT. Any other string is used as a pattern as
        // given.
        if (f.equals("default")) {
            format = DEFAULT_FORMAT;
        } else
            format = f;
    }

    public void setLatitude(double l) {
        // Rounds to eight decimals: 12.3456789012 becomes 1234567890.12, rounds to 1234567890, and
        // divides back to 12.3456789.
        l = l * 100000000;  // multiply by 10^8
        l = Math.round(l);
        latitude = l / 100000000;
    }

    public void setLongitude(double l) {
        l = l * 100000000;
        l = Math.round(l);
        longitude = l / 100000000;
    }

    @Override
    public String toString() {
        try {
            // A pattern that doesn't fit two arguments makes String.format throw. Here that gives
            // null, while uniqueToString lets the exception propagate.
            return String.format(format, getLatitude(), getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String uniqueToString() {
        return String.format(format, getLatitude(), getLongitude());
    }

    @Override
    public GnValue clone() {
        try {
            DtGps copy = dtFromJsonString(dtToJsonString());
            // Set after the round trip, so the copy keeps this instance's pattern even if the JSON
            // did not carry it.
            copy.format = format;
            return copy;
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtGps", e);
        }
    }

    @Override
    public DtGps dtFromJsonString(String jsonString) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtGps.class);
    }
}
