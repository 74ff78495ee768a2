// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** Replicates one collection with a replication server as its configuration says; see {@link AbstractReplicator}. */
public final class Replicator extends AbstractReplicator {
    public Replicator(ReplicatorConfiguration config) {
        super(config);
    }
}
