// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.util.concurrent.Executor;

/** The default collection ("_default") of a database. */
public final class Collection {
    static final String DEFAULT_NAME = "_default";

    private final Database database;

    Collection(Database database) {
        this.database = database;
    }

    public Database getDatabase() {
        return database;
    }

    /** Null when there is no such document (or it was deleted). */
    public Document getDocument(String id) throws CouchbaseLiteException {
        return read(id);
    }

    Document read(String id) {
        DocumentStore.Revision revision = database.store.get(id);
        if (revision == null || revision.deleted) {
            return null;
        }
        return new Document(this, id, revision.revisionId, revision.sequence, revision.body);
    }

    /** Saves a new revision over whatever is stored; the document takes its revision id and sequence. */
    public boolean save(MutableDocument document, ConcurrencyControl concurrencyControl) throws CouchbaseLiteException {
        DocumentStore.Revision revision = database.store.put(document.getId(), Values.normalizeMap(document.properties));
        document.collection = this;
        document.revisionId = revision.revisionId;
        document.sequence = revision.sequence;
        return true;
    }

    /** Replaces the document by a tombstone: it is gone for reads and queries. */
    public void delete(Document document) throws CouchbaseLiteException {
        if (read(document.getId()) == null) {
            throw new CouchbaseLiteException("document not found: " + document.getId(), 404);
        }
        database.store.put(document.getId(), null);
    }

    /** Removes the document without a tombstone. */
    public void purge(String id) throws CouchbaseLiteException {
        database.store.purge(id);
    }

    public void purge(Document document) throws CouchbaseLiteException {
        purge(document.getId());
    }

    /** listener runs on executor after each write (after the whole batch inside inBatch). */
    public ListenerToken addChangeListener(Executor executor, CollectionChangeListener listener) {
        return database.store.addListener(this, executor, listener);
    }

    @Override
    public String toString() {
        return database.getName() + "." + DEFAULT_NAME;
    }
}
