/*
 * Lists the video formats a column may declare. Each constant carries the MIME string that value()
 * returns and fromValue looks up.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.EnumValues;
import enums.EnumValue;

public enum VideoFormat implements EnumValue {
    MP4("video/mp4");

    public static VideoFormat fromValue(String v) {
        return EnumValues.find(VideoFormat.class, v, true);
    }

    private final String value;

    VideoFormat(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }
}
