// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

public enum ReplicatorActivityLevel {
    /** Not running (never started, finished, stopped, or failed: see the status error). */
    STOPPED,
    /** The server can't be reached; a continuous replicator tries again. */
    OFFLINE,
    CONNECTING,
    /** Caught up; a continuous replicator waits for changes. */
    IDLE,
    BUSY
}
