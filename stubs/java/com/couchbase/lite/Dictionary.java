// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A read-only view of a nested map of a document. */
public class Dictionary {
    final Map<String, Object> map;

    Dictionary(Map<String, Object> map) {
        this.map = map;
    }

    /** Null when the key holds no blob. */
    public Blob getBlob(String key) {
        Object value = map.get(key);
        return value instanceof Blob ? (Blob) value : null;
    }

    public List<String> getKeys() {
        return new ArrayList<>(map.keySet());
    }

    public MutableDictionary toMutable() {
        return new MutableDictionary(Values.normalizeMap(map));
    }
}
