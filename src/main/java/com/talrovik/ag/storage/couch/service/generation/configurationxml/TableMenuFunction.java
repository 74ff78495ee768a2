/*
 * Lists the table menu function kinds with their XML strings; fromValue finds a constant by that
 * string through EnumValues.find. These strings differ from the subtype names used in
 * TableMenuType.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import enums.EnumValues;
import enums.EnumValue;

/**
 * Table menu function type
 */
public enum TableMenuFunction implements EnumValue {

    /**
     * Import menu
     */
    IMPORT("import"),

    /**
     * Export menu
     */
    EXPORT("export"),

    /**
     * Plugin function menu
     */
    PLUGIN_FUNCTION("pluginFunction");

    private final String value;

    TableMenuFunction(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }

    public static TableMenuFunction fromValue(String v) {
        return EnumValues.find(TableMenuFunction.class, v, true);
    }

}
