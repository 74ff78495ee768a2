// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** One column of a result: an expression (keyed by its name), or all properties (keyed by the source's name). */
public final class SelectResult {
    final Expression expression;
    final String alias;

    SelectResult(Expression expression, String alias) {
        this.expression = expression;
        this.alias = alias;
    }

    /** All properties, as a map under the data source's name (the database name, or "_default" for a collection). */
    public static SelectResult all() {
        return new SelectResult(null, null);
    }

    public static SelectResult expression(Expression expression) {
        return new SelectResult(expression, null);
    }

    /** Keyed by the path's last part. */
    public static SelectResult property(String path) {
        return expression(Expression.property(path));
    }

    @Override
    public String toString() {
        return expression == null ? "*" : expression + (alias != null ? " AS " + alias : "");
    }
}
