/*
 * Wraps a single long date value, tagged DATE. The no-arg constructor leaves it at the default 0.
 * The same decimal string serves as both the display form and the comparison key, and clone copies
 * through JSON.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtDate extends GnValue {

    /**
     * Stored as a bare long, with no unit or time zone applied in this class.
     */
    private long date;

    public DtDate() {

    }

    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    @Override
    public DataType getDataType() {
        return DataType.DATE;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }


    @Override
    public String toString() {
        // 1000 becomes "1000". No date formatting is done here.
        return Long.toString(date);
    }

    @Override
    public String uniqueToString() {
        return Long.toString(date);
    }

    /**
     * Takes a boxed Long that is unboxed on assignment, so passing null throws
     * NullPointerException.
     */
    public DtDate(Long dateValue) {
        date = dateValue;
    }

    @Override
    public GnValue clone() {
        try {
            // Copy by JSON round trip. Throws IllegalStateException if serialization fails.
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtDate", e);
        }
    }

    @Override
    public DtDate dtFromJsonString(String jsonString) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtDate.class);
    }
}
