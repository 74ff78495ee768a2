// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

public final class ArrayExpressionIn {
    private final VariableExpression variable;

    ArrayExpressionIn(VariableExpression variable) {
        this.variable = variable;
    }

    public ArrayExpressionSatisfies in(Expression array) {
        return new ArrayExpressionSatisfies(variable, array);
    }
}
