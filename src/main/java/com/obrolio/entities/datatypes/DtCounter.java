/*
 * Wraps a single long counter value, tagged COUNTER, which defaults to 0. The text forms and the
 * JSON copy used by clone all reflect that one number.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtCounter extends GnValue {
    public static final String ID_LONG = "counter";
    /**
     * Package-private. The no-arg constructor sets it to 0, and no bound or overflow check is
     * applied.
     */
    long longNumber;

    public DtCounter() {
        longNumber = 0;
    }

    public DtCounter(long number) {
        this.longNumber = number;
    }

    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    @Override
    public DataType getDataType() {
        return DataType.COUNTER;
    }

    public long getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(long longNumber) {
        this.longNumber = longNumber;
    }

    @Override
    public String toString() {
        // Both text forms are plain decimal: 42 gives "42" and -5 gives "-5".
        return String.valueOf(longNumber);
    }

    @Override
    public String uniqueToString() {
        return Long.toString(longNumber);
    }

    @Override
    public GnValue clone() {
        try {
            // Copy by JSON round trip. Throws IllegalStateException if serialization fails.
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtCounter", e);
        }
    }

    @Override
    public DtCounter dtFromJsonString(String jsonString) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtCounter.class);
    }
}
