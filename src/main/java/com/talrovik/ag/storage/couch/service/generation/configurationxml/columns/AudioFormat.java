/*
 * Lists the accepted audio formats, each tied to the MIME string stored in column settings;
 * fromValue maps a string back to a constant through EnumValues.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.EnumValues;
import enums.EnumValue;

public enum AudioFormat implements EnumValue {

    AUDIO_MP4("audio/mp4"),

    VIDEO_MP4("video/mp4");

    private final String value;

    private AudioFormat(String value) {
        this.value = value;
    }

    public static AudioFormat fromValue(String v) {
        return EnumValues.find(AudioFormat.class, v, true);
    }

    @Override
    public String value() {
        return value;
    }
}
