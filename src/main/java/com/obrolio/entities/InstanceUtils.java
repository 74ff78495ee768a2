package com.obrolio.entities;

/**
 * Checks on values before a widget reads them as a given data type class.
 */
public class InstanceUtils {

    private InstanceUtils() {
    }

    /**
     * Whether the value is present and of the given class, so that getValue(type) gives it.
     */
    public static boolean checkIfValueIsValid(Object value, Class<?> type) {
        return value != null && type.isInstance(value);
    }
}
