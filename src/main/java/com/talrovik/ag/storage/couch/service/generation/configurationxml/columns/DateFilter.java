/*
 * Lists the relative date ranges a date column can use as its default filter. Each constant has a
 * value() string and a dbValue, which DateColumnType writes into the column settings.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.EnumValues;
import enums.EnumValue;

public enum DateFilter implements EnumValue {
    
    TODAY("today", "today"),
    YESTERDAY("yesterday", "yesterday"),
    LAST_WEEK("lastWeek", "lastWeek"),
    CURRENT_WEEK("currentWeek", "currentWeek"),
    NEXT_WEEK("nextWeek", "nextWeek"),
    LAST_MONTH("lastMonth", "lastMonth"),
    CURRENT_MONTH("currentMonth", "currentMonth"),
    NEXT_MONTH("nextMonth", "nextMonth"),
    UNTIL_TODAY("untilToday", "untilToday"),
    UNTIL_YESTERDAY("untilYesterday", "untilYesterday"),
    FROM_TODAY("fromToday", "fromToday"),
    UNTIL_TOMORROW("untilTomorrow", "untilTomorrow"),
    FROM_TOMORROW("fromTomorrow", "fromTomorrow"),
    /**
     * Here, and for CURRENT_YEAR and LAST_QUARTER, the two strings differ. Every other constant
     * uses the same string for both, so value() and dbValue diverge only for these three.
     */
    LAST_YEAR("lastYear", "prevyear"),
    CURRENT_YEAR("currentYear", "thisyear"),
    NEXT_YEAR("nextYear", "nextYear"),
    LAST_QUARTER("lastQuarter", "prevQuarter"),
    CURRENT_QUARTER("currentQuarter", "currentQuarter"),
    NEXT_QUARTER("nextQuarter", "nextQuarter");

    private final String value;
    private final String dbValue;

    private DateFilter(String value, String dbValue) {
        this.value = value;
        this.dbValue = dbValue;
    }

    public static DateFilter fromValue(String v) {
        return EnumValues.find(DateFilter.class, v, true);
    }

    public String getDbValue() {
        return dbValue;
    }

    @Override
    public String value() {
        return value;
    }
}
