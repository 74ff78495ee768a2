/*
 * Access modes for a table, written to JSON as their text values "all" and "subusers-own". Reading
 * JSON goes through fromValue, which hands the lookup to EnumValues.getByValue and supplies ALL as
 * the default.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import enums.EnumValue;
import enums.EnumValues;

public enum TableAccessType implements EnumValue {
    ALL("all"),
    SUBUSERS_OWN("subusers-own");

    private final String value;

    private TableAccessType(String value) {
        this.value = value;
    }

    @JsonValue
    @Override
    public String value() {
        return this.value;
    }

    @JsonCreator
    public static TableAccessType fromValue(String value) {
        return EnumValues.getByValue(TableAccessType.class, value, ALL);
    }
}
