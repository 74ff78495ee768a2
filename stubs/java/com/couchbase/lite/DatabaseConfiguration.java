// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** Databases live in the default folder ({@code <files folder>/cbl}). */
public final class DatabaseConfiguration {
    public DatabaseConfiguration() {
    }
}
