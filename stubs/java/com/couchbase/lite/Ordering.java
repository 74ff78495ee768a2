// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

public class Ordering {
    final Expression expression;
    final boolean descending;

    Ordering(Expression expression, boolean descending) {
        this.expression = expression;
        this.descending = descending;
    }

    /** Ascending unless descending() is called. */
    public static SortOrder expression(Expression expression) {
        return new SortOrder(expression);
    }

    public static final class SortOrder extends Ordering {
        SortOrder(Expression expression) {
            super(expression, false);
        }

        public Ordering ascending() {
            return new Ordering(expression, false);
        }

        public Ordering descending() {
            return new Ordering(expression, true);
        }
    }

    @Override
    public String toString() {
        return expression + (descending ? " DESC" : "");
    }
}
