// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A query expression, evaluated in memory against one document at a time. Values follow the query language:
 * MISSING (an absent property) and null are apart; a comparison with either gives null, which a WHERE treats as
 * false; text comparisons are case-sensitive; values of different types order missing, null, booleans, numbers,
 * strings, arrays, objects.
 */
public abstract class Expression {
    /** The value of an absent property. */
    static final Object MISSING = new Object() {
        @Override
        public String toString() {
            return "MISSING";
        }
    };

    /** What an expression is evaluated against: one document, the bound ANY variables and the parameters. */
    static final class Row {
        final String id;
        final Map<String, Object> properties;
        final Map<String, Object> variables;
        final Map<String, Object> parameters;

        Row(String id, Map<String, Object> properties, Map<String, Object> variables, Map<String, Object> parameters) {
            this.id = id;
            this.properties = properties;
            this.variables = variables;
            this.parameters = parameters;
        }

        Row with(String variable, Object value) {
            Map<String, Object> bound = new HashMap<>(variables);
            bound.put(variable, value);
            return new Row(id, properties, bound, parameters);
        }
    }

    interface Eval {
        Object eval(Row row);
    }

    private final String text;

    Expression(String text) {
        this.text = text;
    }

    abstract Object eval(Row row);

    /** The key a SelectResult of this expression has in a result; null when it has none of its own. */
    String columnName() {
        return null;
    }

    @Override
    public String toString() {
        return text;
    }

    static Expression of(String text, Eval eval) {
        return new Expression(text) {
            @Override
            Object eval(Row row) {
                return eval.eval(row);
            }
        };
    }

    // ---------------------------------------------------------------- values

    /** A property by dotted path ("a.b" reads key b of the map in a). */
    public static Expression property(String path) {
        return new Expression(path) {
            @Override
            Object eval(Row row) {
                return resolve(row.properties, path);
            }

            @Override
            String columnName() {
                return path.substring(path.lastIndexOf('.') + 1);
            }
        };
    }

    public static Expression string(String value) {
        return constant(value);
    }

    /** String, number, boolean, list, map or null. */
    public static Expression value(Object value) {
        return constant(Values.normalize(value));
    }

    public static Expression intValue(int value) {
        return constant((long) value);
    }

    public static Expression longValue(long value) {
        return constant(value);
    }

    public static Expression doubleValue(double value) {
        return constant(value);
    }

    /** A value set later through {@link Query#setParameters}; MISSING while not set. */
    public static Expression parameter(String name) {
        return of("$" + name, row -> row.parameters.containsKey(name) ? row.parameters.get(name) : MISSING);
    }

    static Expression constant(Object value) {
        return of(value instanceof String ? "'" + value + "'" : String.valueOf(value), row -> value);
    }

    /** Follows a dotted path from value; MISSING where a step has no such key. */
    static Object resolve(Object value, String path) {
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(key)) {
                return MISSING;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    // ---------------------------------------------------------------- operators

    public Expression equalTo(Expression other) {
        return comparison("=", other, order -> order == 0);
    }

    public Expression greaterThanOrEqualTo(Expression other) {
        return comparison(">=", other, order -> order >= 0);
    }

    public Expression lessThanOrEqualTo(Expression other) {
        return comparison("<=", other, order -> order <= 0);
    }

    interface Test {
        boolean test(int order);
    }

    /** Compares two values of one type; null when either is null or missing, false across types. */
    Expression comparison(String operator, Expression other, Test test) {
        return of("(" + this + " " + operator + " " + other + ")", row -> {
            Object left = eval(row);
            Object right = other.eval(row);
            if (left == MISSING || right == MISSING) {
                return MISSING;
            }
            if (left == null || right == null) {
                return null;
            }
            return rank(left) == rank(right) && test.test(compare(left, right));
        });
    }

    public Expression and(Expression other) {
        return of("(" + this + " AND " + other + ")", row -> isTrue(eval(row)) && isTrue(other.eval(row)));
    }

    public Expression or(Expression other) {
        return of("(" + this + " OR " + other + ")", row -> isTrue(eval(row)) || isTrue(other.eval(row)));
    }

    /** Inclusive at both ends. */
    public Expression between(Expression low, Expression high) {
        return greaterThanOrEqualTo(low).and(lessThanOrEqualTo(high));
    }

    /** SQL LIKE: % any run of characters, _ one character; case-sensitive. */
    public Expression like(Expression pattern) {
        return of("(" + this + " LIKE " + pattern + ")", row -> {
            Object value = eval(row);
            Object like = pattern.eval(row);
            if (!(value instanceof String) || !(like instanceof String)) {
                return null;
            }
            StringBuilder regex = new StringBuilder();
            for (char c : ((String) like).toCharArray()) {
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher((String) value).matches();
        });
    }

    public Expression isNullOrMissing() {
        return of("(" + this + " IS NULL OR MISSING)", row -> {
            Object value = eval(row);
            return value == null || value == MISSING;
        });
    }

    /** True when the value equals one of the given ones. */
    public Expression in(Expression... expressions) {
        List<Expression> list = new ArrayList<>();
        Collections.addAll(list, expressions);
        return of("(" + this + " IN " + list + ")", row -> {
            Object value = eval(row);
            if (value == null || value == MISSING) {
                return null;
            }
            for (Expression expression : list) {
                Object candidate = expression.eval(row);
                if (candidate != null && candidate != MISSING && rank(candidate) == rank(value)
                        && compare(value, candidate) == 0) {
                    return true;
                }
            }
            return false;
        });
    }

    // ---------------------------------------------------------------- collation

    static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    static int rank(Object value) {
        if (value == MISSING) {
            return 0;
        }
        if (value == null) {
            return 1;
        }
        if (value instanceof Boolean) {
            return 2;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        if (value instanceof List) {
            return 5;
        }
        return value instanceof Map ? 6 : 7;
    }

    /** Orders any two values: by type first, then by value. */
    static int compare(Object left, Object right) {
        int byRank = Integer.compare(rank(left), rank(right));
        if (byRank != 0) {
            return byRank;
        }
        if (left instanceof Boolean) {
            return Boolean.compare((Boolean) left, (Boolean) right);
        }
        if (left instanceof Long && right instanceof Long) {
            return Long.compare((Long) left, (Long) right);
        }
        if (left instanceof Number) {
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        if (left instanceof String) {
            return ((String) left).compareTo((String) right);
        }
        if (left instanceof List) {
            List<?> a = (List<?>) left;
            List<?> b = (List<?>) right;
            for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
                int order = compare(a.get(i), b.get(i));
                if (order != 0) {
                    return order;
                }
            }
            return Integer.compare(a.size(), b.size());
        }
        return left.equals(right) ? 0 : Integer.compare(left.hashCode(), right.hashCode());
    }
}
