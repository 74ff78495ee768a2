// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.List;

public final class ArrayExpressionSatisfies {
    private final VariableExpression variable;
    private final Expression array;

    ArrayExpressionSatisfies(VariableExpression variable, Expression array) {
        this.variable = variable;
        this.array = array;
    }

    /** False when the array is missing, null, not an array or empty. */
    public Expression satisfies(Expression condition) {
        String name = variable.variable();
        return Expression.of("(ANY " + name + " IN " + array + " SATISFIES " + condition + ")", row -> {
            Object value = array.eval(row);
            if (value instanceof List) {
                for (Object element : (List<?>) value) {
                    if (Expression.isTrue(condition.eval(row.with(name, element)))) {
                        return true;
                    }
                }
            }
            return false;
        });
    }
}
