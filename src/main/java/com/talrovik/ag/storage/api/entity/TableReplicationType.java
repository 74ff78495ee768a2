/*
 * Replication modes for a table, written to JSON as "none", "table" or "all". fromValue hands the
 * lookup to EnumValues.getByValue with ALL as the default. Table falls back to NONE or ALL when
 * its replicationType is unset.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import enums.EnumValue;
import enums.EnumValues;

public enum TableReplicationType implements EnumValue {
    NONE("none"),
    TABLE("table"),
    ALL("all");

    private final String value;

    private TableReplicationType(String value) {
        this.value = value;
    }

    @JsonValue
    @Override
    public String value() {
        return this.value;
    }

    @JsonCreator
    public static TableReplicationType fromValue(String value) {
        return EnumValues.getByValue(TableReplicationType.class, value, ALL);
    }
}
