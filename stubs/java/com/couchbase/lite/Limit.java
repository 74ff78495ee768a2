// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** At most limit rows, after skipping offset rows (offset null: none). */
public final class Limit extends BuilderQuery {
    Limit(BuilderQuery previous, Expression limit, Expression offset) {
        super(previous);
        this.limit = limit;
        this.offset = offset;
    }
}
