package com.talrovik.ag.storage.couch.service.generation.converters;

/**
 * Configuration XML element holding a time of day as HH:mm:ss.
 */
public class TimeConverter extends PatternDateConverter {

    public TimeConverter() {
        super("HH:mm:ss");
    }
}
