package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;

import java.util.List;
import java.util.Map;

/**
 * Turns the plain maps and lists a document holds into typed objects, with the app's JSON mapping.
 */
public final class ObjectListConverter {

    private ObjectListConverter() {
    }

    /**
     * Returns the map as an object of the given type; null for null.
     */
    public static <T> T convert(Map<String, Object> map, Class<T> type) {
        return ObrolioLauncherApplication.objectMapper.convertValue(map, type);
    }

    /**
     * Returns the list of maps as a list of objects of the given type; null for null.
     */
    public static <T> List<T> toList(Object value, Class<T> type) {
        return ObrolioLauncherApplication.objectMapper.convertValue(value,
                ObrolioLauncherApplication.objectMapper.getTypeFactory().constructCollectionType(List.class, type));
    }
}
