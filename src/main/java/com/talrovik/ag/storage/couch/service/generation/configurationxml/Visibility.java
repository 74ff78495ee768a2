/*
 * Maps the three column visibility strings of the configuration XML, "visible", "invisible" and
 * "hidden", to constants. value() gives back the XML string, and fromValue looks a constant up
 * through EnumValues.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import enums.EnumValue;
import enums.EnumValues;

/**
 * Visibility of a column as written in the configuration XML.
 */
public enum Visibility implements EnumValue {
    VISIBLE("visible"),
    INVISIBLE("invisible"),
    HIDDEN("hidden");

    private final String value;

    Visibility(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }

    public static Visibility fromValue(String v) {
        return EnumValues.find(Visibility.class, v, true);
    }
}
