/*
 * Enumerates the three thousands-delimiter modes, each paired with the lowercase string used to
 * look it up through EnumValues.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.EnumValue;
import enums.EnumValues;

public enum ThousandsDelimiter implements EnumValue {

    /**
     * Show.
     */
    SHOW("show"),
    /**
     * Hide.
     */
    HIDE("hide"),
    /**
     * Account.
     */
    ACCOUNT("account");

    private final String value;

    private ThousandsDelimiter(final String value) {
        this.value = value;
    }

    /**
     * The lookup is delegated to EnumValues.find on this enum, with the string compared against
     * each constant's value.
     */
    public static ThousandsDelimiter fromValue(String value) {
        return EnumValues.find(ThousandsDelimiter.class, value, true);
    }

    @Override
    public String value() {
        return value;
    }
}
