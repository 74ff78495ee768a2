// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Document values are plain trees: LinkedHashMap, ArrayList, String, Long (whole numbers), Double, Boolean, null
 * and Blob. JSON form: a blob is {"@type":"blob","content_type":...,"digest":...,"length":...}.
 */
final class Values {
    static final ObjectMapper JSON = new ObjectMapper();

    private Values() {
    }

    /** A deep copy in the stored form; throws IllegalArgumentException for a value a document can't hold. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Blob) {
            return value;
        }
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            return normalizeMap((Map<?, ?>) value);
        }
        if (value instanceof Dictionary) {
            return normalizeMap(((Dictionary) value).map);
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                list.add(normalize(item));
            }
            return list;
        }
        if (value instanceof Date) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return iso.format((Date) value);
        }
        throw new IllegalArgumentException("a document can't hold a " + value.getClass().getName());
    }

    static Map<String, Object> normalizeMap(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
        }
        return copy;
    }

    /** The JSON form of a stored value (blobs as their metadata). */
    static Object toJson(Object value) {
        if (value instanceof Blob) {
            return ((Blob) value).jsonForm();
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> copy.put((String) key, toJson(item)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<?>) value).forEach(item -> copy.add(toJson(item)));
            return copy;
        }
        return value;
    }

    /** Back from the JSON form; blob metadata becomes a Blob read from blobDir. */
    static Object fromJson(Object value, File blobDir) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if ("blob".equals(map.get("@type"))) {
                String digest = (String) map.get("digest");
                return new Blob((String) map.get("content_type"), digest, ((Number) map.get("length")).longValue(),
                        new File(blobDir, Blob.fileName(digest)));
            }
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put((String) key, fromJson(item, blobDir)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<?>) value).forEach(item -> copy.add(fromJson(item, blobDir)));
            return copy;
        }
        return normalize(value);
    }

    /** The blobs a value holds, at any depth. */
    static void collectBlobs(Object value, List<Blob> blobs) {
        if (value instanceof Blob) {
            blobs.add((Blob) value);
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).values().forEach(item -> collectBlobs(item, blobs));
        } else if (value instanceof List) {
            ((List<?>) value).forEach(item -> collectBlobs(item, blobs));
        }
    }
}
