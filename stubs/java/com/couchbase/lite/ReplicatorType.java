// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** Which way a replicator copies documents; a new configuration does both. */
public enum ReplicatorType {
    PUSH_AND_PULL,
    PUSH,
    PULL
}
