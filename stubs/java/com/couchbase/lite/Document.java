// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A document as read: its id, revision, sequence and properties (numbers as Long or Double). */
public class Document {
    Collection collection;
    final String id;
    String revisionId;
    long sequence;
    final Map<String, Object> properties;

    Document(Collection collection, String id, String revisionId, long sequence, Map<String, Object> properties) {
        this.collection = collection;
        this.id = id;
        this.revisionId = revisionId;
        this.sequence = sequence;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    /** Null until the document has been saved. */
    public String getRevisionID() {
        return revisionId;
    }

    public long getSequence() {
        return sequence;
    }

    /** Null until the document has been saved. */
    public Collection getCollection() {
        return collection;
    }

    public List<String> getKeys() {
        return new ArrayList<>(properties.keySet());
    }

    /** A copy of the value: nested maps and lists come as LinkedHashMap and ArrayList. */
    public Object getValue(String key) {
        return Values.normalize(properties.get(key));
    }

    /** Null when the value is not a string. */
    public String getString(String key) {
        Object value = properties.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** 0 when the value is neither a number nor a boolean. */
    public long getLong(String key) {
        Object value = properties.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /** A boolean as it is; a number is true when not 0; anything else is false. */
    public boolean getBoolean(String key) {
        Object value = properties.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return Boolean.TRUE.equals(value);
    }

    /** Null when the value is not a map. */
    @SuppressWarnings("unchecked")
    public Dictionary getDictionary(String key) {
        Object value = properties.get(key);
        return value instanceof Map ? new Dictionary((Map<String, Object>) value) : null;
    }

    /** A copy of all properties (blobs stay Blob objects). */
    public Map<String, Object> toMap() {
        return Values.normalizeMap(properties);
    }

    /** The properties as JSON, blobs as {"@type":"blob","content_type","digest","length"}. */
    public String toJSON() {
        try {
            return Values.JSON.writeValueAsString(Values.toJson(properties));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public MutableDocument toMutable() {
        return new MutableDocument(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + id + "@" + revisionId + ": " + properties + "}";
    }
}
