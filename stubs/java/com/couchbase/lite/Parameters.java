// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

/** Values for Expression.parameter(name). */
public final class Parameters {
    final Map<String, Object> values = new HashMap<>();

    public Parameters() {
    }

    public Parameters setString(String name, String value) {
        values.put(name, value);
        return this;
    }
}
