// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** How a pulled revision meets a local change of the same document; DEFAULT: the server's revision wins. */
public final class ConflictResolver {
    public static final ConflictResolver DEFAULT = new ConflictResolver();

    private ConflictResolver() {
    }
}
