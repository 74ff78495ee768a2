// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    private final int code;

    CouchbaseLiteException(String message, int code) {
        super(message);
        this.code = code;
    }

    CouchbaseLiteException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
