// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** What a query reads: the default collection of a database. */
public abstract class DataSource {
    final Collection collection;
    final String name;

    DataSource(Collection collection, String name) {
        this.collection = collection;
        this.name = name;
    }

    /** The default collection, named like the database in results. */
    public static As database(Database database) {
        if (database == null) {
            throw new IllegalArgumentException("database is null");
        }
        return new As(database.defaultCollection, database.getName());
    }

    /** The collection, named "_default" in results. */
    public static As collection(Collection collection) {
        if (collection == null) {
            throw new IllegalArgumentException("collection is null");
        }
        return new As(collection, Collection.DEFAULT_NAME);
    }

    public static final class As extends DataSource {
        As(Collection collection, String name) {
            super(collection, name);
        }
    }
}
