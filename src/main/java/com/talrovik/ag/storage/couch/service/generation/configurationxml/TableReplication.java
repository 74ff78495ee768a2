package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import enums.EnumValues;
import enums.EnumValue;

/**
 * Table replication
 */
public enum TableReplication implements EnumValue {

    /**
     * No table replication
     */
    NONE("none"),

    /**
     * Table replication should be active
     */
    TABLE("table"),

    /**
     * All replications
     */
    ALL("all");

    private final String value;

    TableReplication(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }

    /** Falls back to ALL when no constant matches */
    public static TableReplication fromValue(String v) {
        // A mistyped value selects ALL, the broadest replication, not NONE, unlike the other enums
        // here which call findByValue.
        return EnumValues.getByValue(TableReplication.class, v, ALL);
    }

}
