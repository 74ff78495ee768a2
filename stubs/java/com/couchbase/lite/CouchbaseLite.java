// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import android.content.Context;

import java.io.File;

/** Keeps the folder under the app's files folder that holds every database. */
public final class CouchbaseLite {
    private static File root;

    private CouchbaseLite() {
    }

    public static void init(Context context) {
        root = new File(context.getFilesDir(), "cbl");
    }

    static File root() {
        if (root == null) {
            throw new IllegalStateException("CouchbaseLite.init(Context) has not been called");
        }
        return root;
    }
}
