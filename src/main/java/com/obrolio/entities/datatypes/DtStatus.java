/*
 * A boolean flag for the STATUS data type, false until it is set. Both text forms are "true" or
 * "false". The JSON methods use the application's ObjectMapper, and clone is a round trip through
 * them.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtStatus extends GnValue {



    public String dtToJsonString() throws JsonProcessingException {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.writeValueAsString(this);
    }

    public DtStatus dtFromJsonString(String value) throws JsonProcessingException {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.readValue(value, DtStatus.class);
    }


    public DataType getDataType() {
        return DataType.STATUS;
    }

    private boolean status;

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean value) {
        this.status = value;
    }


    public DtStatus() {
    }


    public DtStatus(boolean value) {
        this.status = value;
    }

    @Override
    public String toString() {

        try {
            return Boolean.toString(this.getStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public String uniqueToString() {
        return Boolean.toString(this.status);
    }

    /**
     * Copies by JSON round trip, and any failure is rethrown as IllegalStateException rather than
     * returning null.
     */
    public GnValue clone() {
        try {
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtStatus", e);
        }
    }

}
