package com.talrovik.ag.storage.api.forms;

/**
 * The special views a named query schema (queries.xml "type") may ask for.
 */
public enum ViewType {
    NFZEVENTCUSTOM("NFZEVENTCUSTOM");

    private final String value;

    ViewType(final String value) {
        this.value = value;
    }

    /**
     * The view type with this value, or null when there is none.
     */
    public static ViewType getEnumByValue(final String value) {
        for (ViewType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
