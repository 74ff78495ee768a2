package com.obrolio.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * One e-mail address, stored as the map {"email": ..., "name": ...}. Printed as the address alone
 * unless a format is set: a pattern in which ${email} and ${name} stand for the two parts, e.g.
 * "${name} <${email}>". "default" restores the plain address.
 */
public class EmailAddress extends HashMap<String, String> {

    private static final String EMAIL = "email";
    private static final String NAME = "name";

    private String format;

    public EmailAddress() {
    }

    public String getEmail() {
        return get(EMAIL);
    }

    public void setEmail(String email) {
        put(EMAIL, email);
    }

    public String getName() {
        return get(NAME);
    }

    public void setName(String name) {
        put(NAME, name);
    }

    public void setFormat(String format) {
        this.format = "default".equals(format) ? null : format;
    }

    @Override
    public EmailAddress clone() {
        return (EmailAddress) super.clone();
    }

    @Override
    public String toString() {
        if (format == null) {
            return getEmail();
        }
        return applyFormat(format, this);
    }

    /**
     * Replaces each ${key} of the pattern with the value under that key; a missing value becomes "".
     */
    static String applyFormat(String pattern, Map<String, String> values) {
        String result = pattern;
        for (String key : values.keySet()) {
            String value = values.get(key);
            result = result.replace("${" + key + "}", value == null ? "" : value);
        }
        return result.replaceAll("\\$\\{[^}]*\\}", "");
    }
}
