// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A query given as text, in a small SQL++ subset, read when executed (a text outside it fails there):
 * SELECT (* | [alias.]* | META([alias]).id | path [AS name]), ... FROM name [[AS] alias]
 * [WHERE condition] [ORDER BY expression [ASC|DESC], ...] [LIMIT n] [OFFSET n].
 * Conditions: AND, OR, NOT, parentheses, = == != <> < <= > >=, [NOT] LIKE, BETWEEN ... AND ..., [NOT] IN [...],
 * IS [NOT] NULL / MISSING / VALUED; operands: paths, 'strings', numbers, TRUE, FALSE, NULL, $parameters,
 * META().id, UPPER(...), LOWER(...).
 */
final class SqlQuery implements Query {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|\"((?:[^\"]|\"\")*)\"|`([^`]*)`|(\\d+(?:\\.\\d+)?)|([A-Za-z_$][\\w$]*)"
                    + "|(<=|>=|!=|<>|==|[=<>(),.*\\[\\]]))");

    private final Database database;
    private final String text;
    private Parameters parameters;
    private List<String> tokens;
    private int at;
    private String alias;

    SqlQuery(Database database, String text) {
        this.database = database;
        this.text = text;
    }

    @Override
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public ResultSet execute() throws CouchbaseLiteException {
        BuilderQuery query;
        try {
            // Parse errors surface here as a CouchbaseLiteException, and the stub reads only the
            // small SQL++ subset described above, whereas Couchbase Lite's SQL++ also accepts
            // joins, GROUP BY, aggregates, ANY/EVERY and many more functions, so a text this stub
            // rejects can still run against the library.
            query = parse();
        } catch (IllegalArgumentException e) {
            throw new CouchbaseLiteException("can't read the query: " + e.getMessage() + " in " + text, 23);
        }
        query.setParameters(parameters);
        return query.execute();
    }

    @Override
    public String toString() {
        return text;
    }

    private BuilderQuery parse() {
        tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text == null ? "" : text.trim());
        int end = 0;
        while (end < matcher.regionEnd() && matcher.find(end) && matcher.start() == end) {
            for (int group = 1; group <= 6; group++) {
                if (matcher.group(group) != null) {
                    // identifiers quoted with " or ` are marked with a leading `
                    tokens.add(group == 2 || group == 3 ? "`" + matcher.group(group) : matcher.group(group));
                }
            }
            end = matcher.end();
        }
        if (end < matcher.regionEnd()) {
            throw new IllegalArgumentException("unexpected text at " + end);
        }
        at = 0;
        expect("SELECT");
        List<String[]> columns = new ArrayList<>();
        int start = at;
        while (!word("FROM")) {
            at++;
            if (at > tokens.size()) {
                throw new IllegalArgumentException("no FROM");
            }
        }
        int fromAt = at - 1;
        String source = name();
        alias = source;
        if (word("AS") || (at < tokens.size() && !isKeyword(tokens.get(at)))) {
            alias = name();
        }
        int restAt = at;
        at = start;
        List<SelectResult> select = new ArrayList<>();
        do {
            select.add(selectResult());
        } while (accept(","));
        if (at != fromAt) {
            throw new IllegalArgumentException("unexpected " + tokens.get(at));
        }
        at = restAt;
        DataSource.As from = DataSource.database(database);
        BuilderQuery query = new From(select.toArray(new SelectResult[0]), new DataSource.As(from.collection, alias));
        if (word("WHERE")) {
            query = new Where(query, or());
        }
        if (word("ORDER")) {
            expect("BY");
            List<Ordering> orderings = new ArrayList<>();
            do {
                Expression expression = or();
                boolean descending = word("DESC");
                if (!descending) {
                    word("ASC");
                }
                orderings.add(new Ordering(expression, descending));
            } while (accept(","));
            query = new OrderBy(query, orderings.toArray(new Ordering[0]));
        }
        Expression limit = word("LIMIT") ? primary() : null;
        Expression offset = word("OFFSET") ? primary() : null;
        if (limit != null || offset != null) {
            query = new Limit(query, limit, offset);
        }
        if (at < tokens.size()) {
            throw new IllegalArgumentException("unexpected " + tokens.get(at));
        }
        return query;
    }

    private SelectResult selectResult() {
        if (accept("*")) {
            return new SelectResult(null, alias);
        }
        if (at + 2 < tokens.size() && tokens.get(at + 1).equals(".") && tokens.get(at + 2).equals("*")) {
            at += 3;
            return new SelectResult(null, alias);
        }
        Expression expression = or();
        return new SelectResult(expression, word("AS") ? name() : null);
    }

    private Expression or() {
        Expression left = and();
        while (word("OR")) {
            left = left.or(and());
        }
        return left;
    }

    private Expression and() {
        Expression left = not();
        while (word("AND")) {
            left = left.and(not());
        }
        return left;
    }

    private Expression not() {
        if (word("NOT")) {
            Expression operand = not();
            return Expression.of("(NOT " + operand + ")", row -> !Expression.isTrue(operand.eval(row)));
        }
        return comparison();
    }

    private Expression comparison() {
        Expression left = primary();
        if (word("IS")) {
            boolean negate = word("NOT");
            String what = name().toUpperCase(Locale.ROOT);
            Expression test;
            if (what.equals("NULL")) {
                test = Expression.of("(" + left + " IS NULL)", row -> left.eval(row) == null);
            } else if (what.equals("MISSING")) {
                test = Expression.of("(" + left + " IS MISSING)", row -> left.eval(row) == Expression.MISSING);
            } else if (what.equals("VALUED")) {
                test = left.isNullOrMissing();
                negate = !negate;
            } else {
                throw new IllegalArgumentException("IS " + what);
            }
            Expression tested = test;
            return negate ? Expression.of("(NOT " + test + ")", row -> !Expression.isTrue(tested.eval(row))) : test;
        }
        boolean negate = word("NOT");
        Expression result;
        if (word("LIKE")) {
            result = left.like(primary());
        } else if (word("IN")) {
            expect("[");
            List<Expression> list = new ArrayList<>();
            if (!accept("]")) {
                do {
                    list.add(primary());
                } while (accept(","));
                expect("]");
            }
            result = left.in(list.toArray(new Expression[0]));
        } else if (!negate && word("BETWEEN")) {
            Expression low = primary();
            expect("AND");
            result = left.between(low, primary());
        } else if (!negate && at < tokens.size()) {
            String operator = tokens.get(at);
            switch (operator) {
                case "=": case "==": at++; return left.equalTo(primary());
                case "!=": case "<>": at++; return left.comparison(operator, primary(), order -> order != 0);
                case "<": at++; return left.comparison(operator, primary(), order -> order < 0);
                case "<=": at++; return left.lessThanOrEqualTo(primary());
                case ">": at++; return left.comparison(operator, primary(), order -> order > 0);
                case ">=": at++; return left.greaterThanOrEqualTo(primary());
                default: return left;
            }
        } else if (negate) {
            throw new IllegalArgumentException("NOT without LIKE or IN");
        } else {
            return left;
        }
        Expression positive = result;
        return negate ? Expression.of("(NOT " + result + ")", row -> !Expression.isTrue(positive.eval(row))) : result;
    }

    private Expression primary() {
        if (at >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end");
        }
        String token = tokens.get(at++);
        if (token.equals("(")) {
            Expression inner = or();
            expect(")");
            return inner;
        }
        if (token.startsWith("'")) {
            return Expression.string(token.substring(1, token.length() - 1).replace("''", "'"));
        }
        if (Character.isDigit(token.charAt(0))) {
            return token.contains(".") ? Expression.doubleValue(Double.parseDouble(token))
                    : Expression.longValue(Long.parseLong(token));
        }
        if (token.startsWith("$")) {
            return Expression.parameter(token.substring(1));
        }
        String upper = token.toUpperCase(Locale.ROOT);
        if (upper.equals("TRUE") || upper.equals("FALSE")) {
            return Expression.value(Boolean.valueOf(upper.equals("TRUE")));
        }
        if (upper.equals("NULL")) {
            return Expression.value(null);
        }
        if (upper.equals("META") && accept("(")) {
            if (!accept(")")) {
                name();
                expect(")");
            }
            expect(".");
            // Only id is supported here, while Couchbase Lite's META() also exposes other fields
            // such as sequence, deleted and expiration.
            if (!name().equalsIgnoreCase("id")) {
                throw new IllegalArgumentException("only META().id is known");
            }
            return Meta.id;
        }
        if ((upper.equals("UPPER") || upper.equals("LOWER")) && accept("(")) {
            Expression operand = or();
            expect(")");
            if (upper.equals("UPPER")) {
                return Function.upper(operand);
            }
            return Expression.of("LOWER(" + operand + ")", row -> {
                Object value = operand.eval(row);
                return value instanceof String ? ((String) value).toLowerCase(Locale.ROOT) : null;
            });
        }
        if (isKeyword(token) || !(Character.isLetter(token.charAt(0)) || token.charAt(0) == '_' || token.startsWith("`"))) {
            throw new IllegalArgumentException("unexpected " + token);
        }
        StringBuilder path = new StringBuilder(token.startsWith("`") ? token.substring(1) : token);
        while (accept(".")) {
            path.append('.').append(name());
        }
        String property = path.toString();
        if (property.startsWith(alias + ".")) {
            property = property.substring(alias.length() + 1);
        }
        return Expression.property(property);
    }

    private static boolean isKeyword(String token) {
        return token.matches("(?i)WHERE|ORDER|LIMIT|OFFSET|AND|OR|NOT|AS|FROM|IS|LIKE|IN|BETWEEN|ASC|DESC|BY|SELECT");
    }

    private String name() {
        if (at >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end");
        }
        String token = tokens.get(at++);
        if (token.startsWith("`")) {
            return token.substring(1);
        }
        if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_' && token.charAt(0) != '$') {
            throw new IllegalArgumentException("unexpected " + token);
        }
        return token;
    }

    private boolean word(String keyword) {
        if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(keyword)) {
            at++;
            return true;
        }
        return false;
    }

    private boolean accept(String symbol) {
        if (at < tokens.size() && tokens.get(at).equals(symbol)) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(String symbol) {
        if (!word(symbol)) {
            throw new IllegalArgumentException("expected " + symbol + (at < tokens.size() ? " at " + tokens.get(at) : ""));
        }
    }
}
