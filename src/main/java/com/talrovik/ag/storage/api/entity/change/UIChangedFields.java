package com.talrovik.ag.storage.api.entity.change;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields a user changed in the UI, as a record carries them under "$uiChangedFields"; each
 * key is kept with its value as read.
 */
public class UIChangedFields {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getFields() {
        return fields;
    }

    @JsonAnySetter
    public void setField(final String name, final Object value) {
        fields.put(name, value);
    }
}
