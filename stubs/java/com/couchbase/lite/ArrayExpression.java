// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** ANY variable IN array SATISFIES condition: true when one element of the array meets the condition. */
public final class ArrayExpression {
    private ArrayExpression() {
    }

    public static VariableExpression variable(String name) {
        return new VariableExpression(name);
    }

    public static ArrayExpressionIn any(VariableExpression variable) {
        return new ArrayExpressionIn(variable);
    }
}
