// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** A variable bound by ANY ... IN ... SATISFIES; "v.a.b" reads path a.b of the element bound to v. */
public final class VariableExpression extends Expression {
    private final String variable;
    private final String path;

    VariableExpression(String name) {
        super(name);
        int dot = name.indexOf('.');
        this.variable = dot < 0 ? name : name.substring(0, dot);
        this.path = dot < 0 ? null : name.substring(dot + 1);
    }

    String variable() {
        return variable;
    }

    @Override
    Object eval(Row row) {
        if (!row.variables.containsKey(variable)) {
            return MISSING;
        }
        Object value = row.variables.get(variable);
        return path == null ? value : resolve(value, path);
    }
}
