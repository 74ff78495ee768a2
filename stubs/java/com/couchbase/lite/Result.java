// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One row of a result set: its columns in SELECT order (a missing value leaves its column out). */
public final class Result {
    private final Map<String, Object> columns;

    Result(Map<String, Object> columns) {
        this.columns = columns;
    }

    /** Null when the column is absent or not a string. */
    public String getString(int index) {
        List<Object> values = new ArrayList<>(columns.values());
        Object value = index >= 0 && index < values.size() ? values.get(index) : null;
        return value instanceof String ? (String) value : null;
    }

    /** Null when the column is absent or not a string. */
    public String getString(String key) {
        Object value = columns.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** A copy of the row: column name to value, nested maps as LinkedHashMap. */
    public Map<String, Object> toMap() {
        return Values.normalizeMap(columns);
    }

    @Override
    public String toString() {
        return columns.toString();
    }
}
