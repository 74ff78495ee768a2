// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

@FunctionalInterface
public interface CollectionChangeListener {
    void changed(CollectionChange change);
}
