/*
 * Holds a long time value for the TIME data type, 0 until it is set. Both text forms are the plain
 * decimal number. The JSON methods use the application's ObjectMapper, and clone is a round trip
 * through them.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtTime extends GnValue {


    public String dtToJsonString() throws JsonProcessingException {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.writeValueAsString(this);
    }

    public DtTime dtFromJsonString(String value) throws JsonProcessingException {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.readValue(value, DtTime.class);
    }

    public DataType getDataType() {
        return DataType.TIME;
    }

    private long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public DtTime() {

    }

    /**
     * The Long is unboxed, so a null argument throws NullPointerException.
     */
    public DtTime(Long value) {
        this.time = value;
    }

    @Override
    public String toString() {
        try {

            return Long.toString(time);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    
    @Override
    public String uniqueToString()
    {
        return Long.toString(this.time);
    }
    
    /**
     * Copies by JSON round trip, and any failure is rethrown as IllegalStateException.
     */
    public GnValue clone() {
        try {
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Unable to clone time value", e);
        }
    }

}
