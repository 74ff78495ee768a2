/*
 * Lists the picture formats a picture column may allow, each mapped to its MIME type string.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.EnumValues;
import enums.EnumValue;

/**
 * Enum for picture format.
 *
 */
public enum PictureFormat implements EnumValue {

    JPEG("image/jpeg"), PNG("image/png");

    /**
     * Finds a constant by its MIME string through EnumValues.find.
     */
    public static PictureFormat fromValue(String val) {
        return EnumValues.find(PictureFormat.class, val, true);
    }

    private final String value;

    private PictureFormat(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }
}
