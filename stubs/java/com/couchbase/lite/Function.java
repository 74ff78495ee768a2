// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.Locale;

public final class Function {
    private Function() {
    }

    /** The string upper-cased; null for any other value, MISSING stays MISSING. */
    public static Expression upper(Expression expression) {
        return Expression.of("UPPER(" + expression + ")", row -> {
            Object value = expression.eval(row);
            return value instanceof String ? ((String) value).toUpperCase(Locale.ROOT)
                    : value == Expression.MISSING ? value : null;
        });
    }
}
