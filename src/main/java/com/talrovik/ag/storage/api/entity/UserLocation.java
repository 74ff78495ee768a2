package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A home or work location of a user. Its properties are kept as the server sends them.
 */
public class UserLocation implements Serializable {

    private static final long serialVersionUID = 1L;
    private final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(final String key, final Object value) {
        properties.put(key, value);
    }
}
