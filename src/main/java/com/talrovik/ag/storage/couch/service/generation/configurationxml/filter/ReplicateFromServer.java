/*
 * Enumerates the options for replicating initial data from the server. Each constant maps to a
 * lowercase string through value(), and fromValue reverses that mapping.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import enums.EnumValues;
import enums.EnumValue;

/**
 * Enumeration used for setting allowing to replicate initial data.
 */
public enum ReplicateFromServer implements EnumValue {
    /**
     * The strings, not the constant names, are what value() returns and fromValue matches.
     */
    ALL("all"), NONE("none"), TABLE("table");
    public static ReplicateFromServer fromValue(String v) {
        return EnumValues.find(ReplicateFromServer.class, v, true);
    }

    private final String value;

    ReplicateFromServer(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }
}
