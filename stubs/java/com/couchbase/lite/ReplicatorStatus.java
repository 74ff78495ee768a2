// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** A snapshot of a replicator's state: activity, progress and the error that stopped or interrupted it. */
public final class ReplicatorStatus {
    private final ReplicatorActivityLevel activityLevel;
    private final ReplicatorProgress progress;
    private final CouchbaseLiteException error;

    ReplicatorStatus(ReplicatorActivityLevel activityLevel, ReplicatorProgress progress, CouchbaseLiteException error) {
        this.activityLevel = activityLevel;
        this.progress = progress;
        this.error = error;
    }

    public ReplicatorActivityLevel getActivityLevel() {
        return activityLevel;
    }

    public ReplicatorProgress getProgress() {
        return progress;
    }

    /** Null unless the replicator met an error. */
    public CouchbaseLiteException getError() {
        return error;
    }

    @Override
    public String toString() {
        return "ReplicatorStatus{" + activityLevel + ", " + progress + (error != null ? ", " + error.getCode() + " " + error.getMessage() : "") + "}";
    }
}
