package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import enums.EnumValues;
import enums.EnumValue;

/**
 * Table type
 */
public enum TableMode implements EnumValue {

    /**
     * Table is to hold small data
     */
    SMALL_DATA("smallData"),

    /**
     * Table is to hold big data
     */
    BIG_DATA("bigData");

    private final String value;

    TableMode(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }

    /**
     * Matches the XML value, e.g. "bigData", not the constant name.
     */
    public static TableMode fromValue(String v) {
        return EnumValues.find(TableMode.class, v, true);
    }
}
