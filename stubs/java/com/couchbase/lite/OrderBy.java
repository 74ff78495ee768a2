// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

public final class OrderBy extends BuilderQuery {
    OrderBy(BuilderQuery previous, Ordering... orderings) {
        super(previous);
        this.orderings = orderings.clone();
    }

    public Limit limit(Expression limit) {
        return new Limit(this, limit, null);
    }

    public Limit limit(Expression limit, Expression offset) {
        return new Limit(this, limit, offset);
    }
}
