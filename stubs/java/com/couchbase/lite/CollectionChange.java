// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.Collections;
import java.util.List;

/** The ids of the documents saved, deleted or purged by one write (or one batch). */
public final class CollectionChange {
    private final Collection collection;
    private final List<String> documentIds;

    CollectionChange(Collection collection, List<String> documentIds) {
        this.collection = collection;
        this.documentIds = Collections.unmodifiableList(documentIds);
    }

    public List<String> getDocumentIDs() {
        return documentIds;
    }

    public Database getDatabase() {
        return collection.getDatabase();
    }
}
