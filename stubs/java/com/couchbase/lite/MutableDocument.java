// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A document being written; a new one gets a random id at once. */
public final class MutableDocument extends Document {
    public MutableDocument() {
        this(null, null);
    }

    public MutableDocument(Map<String, Object> data) {
        this(null, data);
    }

    public MutableDocument(String id, Map<String, Object> data) {
        super(null, id != null ? id : UUID.randomUUID().toString(), null, 0,
                data != null ? Values.normalizeMap(data) : new LinkedHashMap<>());
    }

    MutableDocument(Document from) {
        super(from.collection, from.id, from.revisionId, from.sequence, Values.normalizeMap(from.properties));
    }

    /** Replaces all properties. */
    public MutableDocument setData(Map<String, Object> data) {
        Map<String, Object> copy = Values.normalizeMap(data);
        properties.clear();
        properties.putAll(copy);
        return this;
    }

    public MutableDocument setValue(String key, Object value) {
        properties.put(key, Values.normalize(value));
        return this;
    }

    public MutableDocument setDictionary(String key, Dictionary value) {
        return setValue(key, value);
    }

    public MutableDocument remove(String key) {
        properties.remove(key);
        return this;
    }
}
