// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** A cursor over the results: next(), iterator() and allResults() all take rows from the same position. */
public final class ResultSet implements Iterable<Result>, AutoCloseable {
    private final List<Result> results;
    private int position;

    ResultSet(List<Result> results) {
        this.results = results;
    }

    /** The next row, or null at the end. */
    public synchronized Result next() {
        return position < results.size() ? results.get(position++) : null;
    }

    /** The rows not yet read (empty once they all were). */
    public synchronized List<Result> allResults() {
        List<Result> rest = new ArrayList<>(results.subList(position, results.size()));
        position = results.size();
        return rest;
    }

    /** Ends the cursor: no rows are read after it. */
    @Override
    public synchronized void close() {
        position = results.size();
    }

    @Override
    public Iterator<Result> iterator() {
        return new Iterator<Result>() {
            @Override
            public boolean hasNext() {
                synchronized (ResultSet.this) {
                    return position < results.size();
                }
            }

            @Override
            public Result next() {
                Result next = ResultSet.this.next();
                if (next == null) {
                    throw new NoSuchElementException();
                }
                return next;
            }
        };
    }
}
