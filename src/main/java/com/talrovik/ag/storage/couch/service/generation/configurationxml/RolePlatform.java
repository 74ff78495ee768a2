/*
 * Lists the platform role scopes with the string each uses in XML; fromValue resolves a string to
 * its constant through EnumValues.find.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import enums.EnumValues;
import enums.EnumValue;

/**
 * Type of platform role
 */
public enum RolePlatform implements EnumValue {

    /**
     * Launcher role
     */
    LAUNCHER("launcher"),

    ALL("all");

    private final String value;

    RolePlatform(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }

    public static RolePlatform fromValue(String v) {
        return EnumValues.find(RolePlatform.class, v, true);
    }

}
