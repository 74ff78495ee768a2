// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

/** Per collection: the channels to pull (null: every channel the session may read) and the push and pull filters. */
public final class CollectionConfiguration {
    private List<String> channels;
    private ConflictResolver conflictResolver = ConflictResolver.DEFAULT;
    private ReplicationFilter pushFilter;
    private ReplicationFilter pullFilter;

    public CollectionConfiguration setChannels(List<String> channels) {
        this.channels = channels != null ? new ArrayList<>(channels) : null;
        return this;
    }

    public CollectionConfiguration setConflictResolver(ConflictResolver conflictResolver) {
        this.conflictResolver = conflictResolver;
        return this;
    }

    public CollectionConfiguration setPushFilter(ReplicationFilter pushFilter) {
        this.pushFilter = pushFilter;
        return this;
    }

    public CollectionConfiguration setPullFilter(ReplicationFilter pullFilter) {
        this.pullFilter = pullFilter;
        return this;
    }

    List<String> channels() {
        return channels;
    }

    ReplicationFilter pushFilter() {
        return pushFilter;
    }

    ReplicationFilter pullFilter() {
        return pullFilter;
    }
}
