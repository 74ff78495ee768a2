/*
 * Names three signs of a number, each with a string value and a regex for numeric text of that
 * sign. It also builds the list of allowed sign values from a not-negative flag.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import enums.EnumValues;
import enums.EnumValue;

/**
 * Enum for sign of number.
 *
 */
public enum NumberSign implements EnumValue {

    /**
     * Example: "-0.5" matches lessThanZero and "007.5" matches greaterThanZero. "0.00" fails both
     * because they need a nonzero digit, so it matches equalToZero instead.
     */
    lessThanZero("lessThanZero",
            "^-(0*[1-9][0-9]*(\\.[0-9]+)?|0+\\.[0-9]*[1-9][0-9]*)$"),
    greaterThanZero("greaterThanZero",
            "^(0*[1-9][0-9]*(\\.[0-9]+)?|0+\\.[0-9]*[1-9][0-9]*)$"),
    equalToZero("equalToZero", "^[\\.0]*$");

    public static Pair<Boolean, List<String>> convertToNumberSigns(Object isNotNegative) {
        Boolean v = null;
        // A null flag counts as not negative. Otherwise parseBoolean gives true only for "true" in
        // any case, so "yes" gives false.
        if (isNotNegative == null) {
            v = true;
        } else {
            v = Boolean.parseBoolean(isNotNegative.toString());
        }
        return Pair.of(v, convertToNumberSigns(v));
    }

    public static NumberSign fromValue(String val) {
        return EnumValues.find(NumberSign.class, val, false);
    }

    /**
     * The list always starts with equalToZero. true adds greaterThanZero; false adds
     * greaterThanZero and then lessThanZero. A null argument throws NullPointerException on
     * unboxing.
     */
    public static List<String> convertToNumberSigns(Boolean isNotNegative) {
        List<String> res = new ArrayList<>();
        res.add(NumberSign.equalToZero.value());
        if (isNotNegative) {
            res.add(NumberSign.greaterThanZero.value());
        } else {
            res.add(NumberSign.greaterThanZero.value());
            res.add(NumberSign.lessThanZero.value());
        }
        return res;
    }

    private String _regex;
    private final String value;

    private NumberSign(String v, String regex) {
        value = v;
        this._regex = regex;
    }

    public String getRegex() {
        return _regex;
    }

    @Override
    public String value() {
        return value;
    }
}
