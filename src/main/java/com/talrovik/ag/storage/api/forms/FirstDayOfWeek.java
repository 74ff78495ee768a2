package com.talrovik.ag.storage.api.forms;

import enums.EnumValue;
import enums.EnumValues;

/**
 * The day a calendar week starts on; each value upper-cased is the java.time.DayOfWeek name.
 */
public enum FirstDayOfWeek implements EnumValue {
    MONDAY("monday"),
    TUESDAY("tuesday"),
    WEDNESDAY("wednesday"),
    THURSDAY("thursday"),
    FRIDAY("friday"),
    SATURDAY("saturday"),
    SUNDAY("sunday");

    private final String value;

    FirstDayOfWeek(final String value) {
        this.value = value;
    }

    /**
     * The day with this value in any case, or null when there is none.
     */
    public static FirstDayOfWeek fromValue(final String value) {
        return EnumValues.find(FirstDayOfWeek.class, value, true);
    }

    @Override
    public String value() {
        return value;
    }
}
