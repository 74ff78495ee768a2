// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.net.HttpURLConnection;

/** Adds a replicator's credentials to each request it makes. */
public abstract class Authenticator {
    Authenticator() {
    }

    abstract void authenticate(HttpURLConnection connection);
}
