/*
 * Wraps a single long date-time value, tagged DATETIME. It mirrors the date type: it defaults to
 * 0, its display and comparison strings are the same decimal text, and clone works through a JSON
 * round trip.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtDateTime extends GnValue {

    /**
     * Kept as a raw long, with no unit or zone handling in this class.
     */
    private long dateTime;

    public DtDateTime() {
        super();
    }

    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    @Override
    public DataType getDataType() {
        return DataType.DATETIME;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public String toString() {
        // Renders the raw number, so 1500 gives "1500" for both toString and uniqueToString.
        return Long.toString(dateTime);
    }

    @Override
    public String uniqueToString() {
        return Long.toString(dateTime);
    }

    /**
     * The Long argument is unboxed, so null throws NullPointerException.
     */
    public DtDateTime(Long dateTimeValue) {
        dateTime = dateTimeValue;
    }

    @Override
    public GnValue clone() {
        try {
            // Copy by JSON round trip. Throws IllegalStateException if serialization fails.
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtDateTime", e);
        }
    }

    @Override
    public DtDateTime dtFromJsonString(String jsonString) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtDateTime.class);
    }
}
