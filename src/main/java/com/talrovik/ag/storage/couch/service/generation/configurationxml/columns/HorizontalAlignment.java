package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.EnumValue;
import enums.EnumValues;

/**
 * Enum for attribute <b>horizontalAlignment</b> (in column styles).
 */
public enum HorizontalAlignment implements EnumValue {

    /** Align to the left side of the cell. (left - default). */
    LEFT("left"),
	/** Align to the center of the cell. */
    CENTER("center"),
	/** Align to the right side of the cell. */
    RIGHT("right");

    /**
     * Must match LEFT's value. Callers that need a fallback use LEFT directly.
     */
    public static final String DEFAULT = "left";

    /**
     * This string, not the constant name, is what ends up in column settings.
     */
    private final String value;

    HorizontalAlignment(final String value) {
        this.value = value;
    }

    public static HorizontalAlignment fromValue(final String name) {
        return EnumValues.find(HorizontalAlignment.class, name, true);
    }

    @Override
	public String value() {
        return this.value;
    }

}
