// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

/** The logging settings reached through {@code Database.log}. */
public final class Log {
    private final ConsoleLogger console = new ConsoleLogger();

    Log() {
    }

    public ConsoleLogger getConsole() {
        return console;
    }
}
