// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** Changes seen so far (total) and the part of them handled (completed). */
public final class ReplicatorProgress {
    private final long completed;
    private final long total;

    ReplicatorProgress(long completed, long total) {
        this.completed = completed;
        this.total = total;
    }

    public long getCompleted() {
        return completed;
    }

    public long getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return completed + "/" + total;
    }
}
