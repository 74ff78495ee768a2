package com.talrovik.ag.storage.couch.service.generation.converters;

/**
 * Configuration XML element holding a date as yyyy-MM-dd.
 */
public class DateConverter extends PatternDateConverter {

    public DateConverter() {
        super("yyyy-MM-dd");
    }
}
