/*
 * Wraps a single beacon identifier string, tagged IBEACON. The string is returned unchanged as
 * both display and comparison text, and may be null. Copies are made through JSON.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtIBeacon extends GnValue {

    /**
     * Null after the no-arg constructor. No format check is made on the stored string.
     */
    private String iBeacon;

    public DtIBeacon() {
        this.iBeacon = null;
    }

    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    @Override
    public DataType getDataType() {
        return DataType.IBEACON;
    }

    public String getIBeacon() {
        return iBeacon;
    }

    public void setIBeacon(String iBeacon) {
        this.iBeacon = iBeacon;
    }

    @Override
    public String toString() {
        try {
            return getIBeacon();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String uniqueToString() {
        // Returns the raw string, so it may be null just like toString.
        return iBeacon;
    }

    public DtIBeacon(String value) {
        this.iBeacon = value;
    }

    @Override
    public GnValue clone() {
        try {
            // Copy by JSON round trip. Throws IllegalStateException if serialization fails.
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtIBeacon", e);
        }
    }

    @Override
    public DtIBeacon dtFromJsonString(String jsonString) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtIBeacon.class);
    }
}
