/*
 * Names the commit and rollback client transaction events, each carrying its string form.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import enums.EnumValue;
import enums.EnumValues;

public enum ClientTransactionEventType implements EnumValue {

    commit("commit"),
    rollback("rollback");

    private final String value;

    ClientTransactionEventType(String value) {
        this.value = value;
    }

    /**
     * Each string equals its constant's name, so value() and name() agree, for example "commit".
     */
    @Override
    public String value() {
        return value;
    }

    public static ClientTransactionEventType fromValue(String s) {
        return EnumValues.find(ClientTransactionEventType.class, s, true);
    }

}
