// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.Collections;
import java.util.List;

/** The documents one push or pull batch wrote or refused. */
public final class DocumentReplication {
    private final List<ReplicatedDocument> documents;

    DocumentReplication(List<ReplicatedDocument> documents) {
        this.documents = Collections.unmodifiableList(documents);
    }

    public List<ReplicatedDocument> getDocuments() {
        return documents;
    }
}
