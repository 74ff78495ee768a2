// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

public final class Meta {
    /** The document id; a SelectResult of it is keyed "id". */
    public static final Expression id = new Expression("META().id") {
        @Override
        Object eval(Row row) {
            return row.id;
        }

        @Override
        String columnName() {
            return "id";
        }
    };

    private Meta() {
    }
}
