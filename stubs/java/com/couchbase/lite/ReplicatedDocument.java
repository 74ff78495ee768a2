// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.EnumSet;

/** One document a replicator pushed or pulled, with the error the server gave for it (10403: refused). */
public final class ReplicatedDocument {
    private final String id;
    private final EnumSet<DocumentFlag> flags;
    private final CouchbaseLiteException error;

    ReplicatedDocument(String id, EnumSet<DocumentFlag> flags, CouchbaseLiteException error) {
        this.id = id;
        this.flags = flags;
        this.error = error;
    }

    public String getID() {
        return id;
    }

    public EnumSet<DocumentFlag> getFlags() {
        return EnumSet.copyOf(flags);
    }

    /** Null when the document went through. */
    public CouchbaseLiteException getError() {
        return error;
    }
}
