package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;

/**
 * Captured signatures: a list of media addresses (local paths or stored files).
 */
public class DtSignatures extends DtMedia {

    public DtSignatures() {
    }

    /**
     * Takes the media addresses of the given value into a list of its own, and its ids and settings.
     */
    public DtSignatures(DtMedia value) {
        super(new ArrayList<>(value.getMediaAddress()));
        copyAllAttributesExceptValue(value);
    }

    @Override
    public DataType getDataType() {
        return DataType.SIGNATURES;
    }

    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    @Override
    public DtSignatures dtFromJsonString(String value) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(value, DtSignatures.class);
    }

    @Override
    public GnValue clone() {
        try {
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtSignatures", e);
        }
    }
}
