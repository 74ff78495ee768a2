// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** A query over the documents of one collection, evaluated in memory when executed. */
public interface Query {
    ResultSet execute() throws CouchbaseLiteException;

    void setParameters(Parameters parameters);
}
