// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** Writes the store's own messages to logcat when they reach the level set. */
public final class ConsoleLogger {
    private volatile LogLevel level = LogLevel.WARNING;

    ConsoleLogger() {
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    void log(LogLevel messageLevel, String message) {
        if (messageLevel.compareTo(level) >= 0) {
            android.util.Log.w("CouchbaseLite", message);
        }
    }
}
