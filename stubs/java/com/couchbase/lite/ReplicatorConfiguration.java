// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

/** What a replicator replicates: one collection, with which endpoint, which way, once or continuously, and as whom. */
public final class ReplicatorConfiguration {
    private final Endpoint target;
    private Collection collection;
    private CollectionConfiguration collectionConfig = new CollectionConfiguration();
    private ReplicatorType type = ReplicatorType.PUSH_AND_PULL;
    private boolean continuous;
    private int heartbeat = 300;
    private Authenticator authenticator;

    public ReplicatorConfiguration(Endpoint target) {
        this.target = target;
    }

    /** The stand-in replicates one collection: a second call replaces the first. */
    public ReplicatorConfiguration addCollection(Collection collection, CollectionConfiguration config) {
        this.collection = collection;
        this.collectionConfig = config != null ? config : new CollectionConfiguration();
        return this;
    }

    public ReplicatorConfiguration setType(ReplicatorType type) {
        this.type = type;
        return this;
    }

    public ReplicatorConfiguration setContinuous(boolean continuous) {
        this.continuous = continuous;
        return this;
    }

    /** Seconds; the longest a continuous pull waits on the server for a change before it asks again. */
    public ReplicatorConfiguration setHeartbeat(int heartbeat) {
        this.heartbeat = heartbeat;
        return this;
    }

    public ReplicatorConfiguration setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
        return this;
    }

    public ReplicatorType getType() {
        return type;
    }

    public boolean isContinuous() {
        return continuous;
    }

    /** The database of the replicated collection. */
    public Database getDatabase() {
        return collection != null ? collection.getDatabase() : null;
    }

    /** The pull filter of the replicated collection. */
    public ReplicationFilter getPullFilter() {
        return collectionConfig.pullFilter();
    }

    /** The channels of the replicated collection (null: all). */
    public List<String> getChannels() {
        List<String> channels = collectionConfig.channels();
        return channels != null ? new ArrayList<>(channels) : null;
    }

    Endpoint target() {
        return target;
    }

    Collection collection() {
        return collection;
    }

    CollectionConfiguration collectionConfig() {
        return collectionConfig;
    }

    int heartbeat() {
        return heartbeat;
    }

    Authenticator authenticator() {
        return authenticator;
    }
}
