package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;

/**
 * Picked documents: a list of media addresses (local paths or stored files).
 */
public class DtDocuments extends DtMedia {

    public DtDocuments() {
    }

    /**
     * Takes the media addresses of the given value into a list of its own, and its ids and settings.
     */
    public DtDocuments(DtMedia value) {
        super(new ArrayList<>(value.getMediaAddress()));
        copyAllAttributesExceptValue(value);
    }

    @Override
    public DataType getDataType() {
        return DataType.DOCUMENTS;
    }

    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    @Override
    public DtDocuments dtFromJsonString(String value) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(value, DtDocuments.class);
    }

    @Override
    public GnValue clone() {
        try {
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtDocuments", e);
        }
    }
}
