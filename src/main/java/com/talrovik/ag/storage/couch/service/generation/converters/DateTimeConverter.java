package com.talrovik.ag.storage.couch.service.generation.converters;

/**
 * Configuration XML element holding a date and time as yyyy-MM-dd'T'HH:mm:ss.
 */
public class DateTimeConverter extends PatternDateConverter {

    public DateTimeConverter() {
        super("yyyy-MM-dd'T'HH:mm:ss");
    }
}
