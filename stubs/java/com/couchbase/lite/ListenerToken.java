// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** Returned by addChangeListener; the listener stays until the store is closed. */
public final class ListenerToken {
    ListenerToken() {
    }
}
