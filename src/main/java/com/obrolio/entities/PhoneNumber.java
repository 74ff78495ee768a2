package com.obrolio.entities;

import java.util.HashMap;

/**
 * One phone number, stored as the map {"phoneNumber": ..., "name": ..., "info": ...}. Printed as
 * the number alone unless a format is set: a pattern in which ${phoneNumber}, ${name} and ${info}
 * stand for the parts, e.g. "${name}: ${phoneNumber}". "default" restores the plain number.
 */
public class PhoneNumber extends HashMap<String, String> {

    private static final String PHONE_NUMBER = "phoneNumber";
    private static final String NAME = "name";
    private static final String INFO = "info";

    private String format;

    public PhoneNumber() {
    }

    public String getPhoneNumber() {
        return get(PHONE_NUMBER);
    }

    public void setPhoneNumber(String phoneNumber) {
        put(PHONE_NUMBER, phoneNumber);
    }

    public String getName() {
        return get(NAME);
    }

    public void setName(String name) {
        put(NAME, name);
    }

    public String getInfo() {
        return get(INFO);
    }

    public void setInfo(String info) {
        put(INFO, info);
    }

    public void setFormat(String format) {
        this.format = "default".equals(format) ? null : format;
    }

    @Override
    public String toString() {
        if (format == null) {
            return getPhoneNumber();
        }
        return EmailAddress.applyFormat(format, this);
    }
}
