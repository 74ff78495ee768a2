// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.io.File;

/**
 * A named database in {@code <files folder>/cbl/<name>.cblite2}: documents in its default collection (the
 * database-level document calls use that collection), queries, batches and maintenance.
 */
public final class Database {
    public static final Log log = new Log();

    private final String name;
    private final File dir;
    final DocumentStore store;
    final Collection defaultCollection;

    /** Opens the database, creating it when it doesn't exist. */
    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        this.name = name;
        this.dir = directory(name, null);
        this.store = DocumentStore.open(dir);
        this.defaultCollection = new Collection(this);
    }

    private static File directory(String name, File directory) {
        return new File(directory != null ? directory : CouchbaseLite.root(), name + ".cblite2");
    }

    /** directory null: the default folder. */
    public static boolean exists(String name, File directory) {
        return directory(name, directory).isDirectory();
    }

    /** directory null: the default folder. */
    public static void delete(String name, File directory) throws CouchbaseLiteException {
        DocumentStore.delete(directory(name, directory));
    }

    public String getName() {
        return name;
    }

    public Collection getDefaultCollection() throws CouchbaseLiteException {
        return defaultCollection;
    }

    /** Everything is on disk already; the next open reads the folder again. */
    public void close() throws CouchbaseLiteException {
        DocumentStore.close(dir);
    }

    /** Deletes the database's folder; this database, closed before or not, writes no more. */
    public void delete() throws CouchbaseLiteException {
        DocumentStore.delete(dir);
    }

    /** Null when the default collection has no such document. */
    public Document getDocument(String id) {
        return defaultCollection.read(id);
    }

    /** Saves into the default collection. */
    public void save(MutableDocument document) throws CouchbaseLiteException {
        defaultCollection.save(document, ConcurrencyControl.LAST_WRITE_WINS);
    }

    /** Runs work as one batch: all its writes are kept, or none when it throws. */
    public <E extends Exception> void inBatch(UnitOfWork<E> work) throws CouchbaseLiteException, E {
        store.inBatch(work);
    }

    public boolean performMaintenance(MaintenanceType type) throws CouchbaseLiteException {
        return store.compact();
    }

    /** A query in the small SQL++ subset {@link SqlQuery} reads; a text it can't read fails on execute(). */
    public Query createQuery(String query) {
        return new SqlQuery(this, query);
    }

    @Override
    public String toString() {
        return "Database{" + name + "}";
    }
}
