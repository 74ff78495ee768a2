// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

public final class Where extends BuilderQuery {
    Where(BuilderQuery previous, Expression expression) {
        super(previous);
        where = expression;
    }

    public OrderBy orderBy(Ordering... orderings) {
        return new OrderBy(this, orderings);
    }

    public Limit limit(Expression limit) {
        return new Limit(this, limit, null);
    }

    public Limit limit(Expression limit, Expression offset) {
        return new Limit(this, limit, offset);
    }
}
