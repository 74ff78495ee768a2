package com.obrolio.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * The kind of a media address; the values are those of the matching DataType.
 */
public enum MediaType {

    PICTURES("pictures"),
    VIDEO("video"),
    AUDIO("audio"),
    DOCUMENTS("documents"),
    SIGNATURES("signature");

    private static final Map<String, MediaType> VALUE_TO_MEDIATYPE = new HashMap<>();
    static {
        for (MediaType mediaType : values()) {
            VALUE_TO_MEDIATYPE.put(mediaType.getValue(), mediaType);
        }
    }

    private final String value;

    MediaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the media type with the given value, or null for an unknown one.
     */
    public static MediaType getMediaTypeByValue(String value) {
        return VALUE_TO_MEDIATYPE.get(value);
    }
}
