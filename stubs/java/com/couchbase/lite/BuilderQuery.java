// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts of a query (SELECT, FROM, WHERE, ORDER BY, LIMIT/OFFSET) and their evaluation: every live document
 * of the source is filtered, sorted (stably), cut and projected.
 */
abstract class BuilderQuery implements Query {
    SelectResult[] select;
    DataSource from;
    Expression where;
    Ordering[] orderings;
    Expression limit;
    Expression offset;
    private Parameters parameters;

    BuilderQuery(SelectResult[] select, DataSource from) {
        this.select = select;
        this.from = from;
    }

    BuilderQuery(BuilderQuery previous) {
        this(previous.select, previous.from);
        where = previous.where;
        orderings = previous.orderings;
        limit = previous.limit;
        offset = previous.offset;
        parameters = previous.parameters;
    }

    @Override
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public ResultSet execute() throws CouchbaseLiteException {
        Map<String, Object> values = parameters != null ? new HashMap<>(parameters.values) : new HashMap<>();
        List<Expression.Row> rows = new ArrayList<>();
        // Each call scans every live document of the database in memory and filters it here;
        // Couchbase Lite instead compiles the query to SQL and runs it in its SQLite-based engine,
        // where indexes can serve it.
        for (Map.Entry<String, DocumentStore.Revision> doc : from.collection.getDatabase().store.live().entrySet()) {
            Expression.Row row = new Expression.Row(doc.getKey(), doc.getValue().body, Collections.emptyMap(), values);
            if (where == null || Expression.isTrue(where.eval(row))) {
                rows.add(row);
            }
        }
        if (orderings != null) {
            Comparator<Expression.Row> order = (a, b) -> 0;
            for (Ordering ordering : orderings) {
                Comparator<Expression.Row> next = (a, b) ->
                        Expression.compare(ordering.expression.eval(a), ordering.expression.eval(b));
                order = order.thenComparing(ordering.descending ? next.reversed() : next);
            }
            rows.sort(order);
        }
        Expression.Row none = new Expression.Row(null, Collections.emptyMap(), Collections.emptyMap(), values);
        int skip = offset != null ? (int) Math.max(0, number(offset.eval(none))) : 0;
        long count = limit != null ? Math.max(0, number(limit.eval(none))) : Long.MAX_VALUE;
        rows = rows.subList(Math.min(skip, rows.size()), (int) Math.min(rows.size(), skip + Math.min(count, rows.size())));

        List<Result> results = new ArrayList<>();
        for (Expression.Row row : rows) {
            Map<String, Object> columns = new LinkedHashMap<>();
            for (int i = 0; i < select.length; i++) {
                SelectResult column = select[i];
                if (column.expression == null) {
                    columns.put(column.alias != null ? column.alias : from.name, Values.normalizeMap(row.properties));
                    continue;
                }
                String key = column.alias != null ? column.alias : column.expression.columnName();
                Object value = column.expression.eval(row);
                if (value != Expression.MISSING) {
                    columns.put(key != null ? key : "$" + (i + 1), Values.normalize(value));
                }
            }
            results.add(new Result(columns));
        }
        return new ResultSet(results);
    }

    private static long number(Object value) throws CouchbaseLiteException {
        if (!(value instanceof Number)) {
            throw new CouchbaseLiteException("LIMIT and OFFSET need a number, not " + value, 0);
        }
        return ((Number) value).longValue();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("SELECT ");
        for (int i = 0; i < select.length; i++) {
            text.append(i > 0 ? ", " : "").append(select[i]);
        }
        text.append(" FROM ").append(from.name);
        if (where != null) {
            text.append(" WHERE ").append(where);
        }
        if (orderings != null) {
            text.append(" ORDER BY ");
            for (int i = 0; i < orderings.length; i++) {
                text.append(i > 0 ? ", " : "").append(orderings[i]);
            }
        }
        if (limit != null) {
            text.append(" LIMIT ").append(limit);
        }
        if (offset != null) {
            text.append(" OFFSET ").append(offset);
        }
        return text.toString();
    }
}
