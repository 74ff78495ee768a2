// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MutableDictionary extends Dictionary {
    public MutableDictionary() {
        this(new LinkedHashMap<>());
    }

    MutableDictionary(Map<String, Object> map) {
        super(map);
    }

    public MutableDictionary setBlob(String key, Blob value) {
        map.put(key, value);
        return this;
    }
}
