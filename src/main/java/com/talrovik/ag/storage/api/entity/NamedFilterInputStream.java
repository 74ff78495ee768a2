/*
 * Passes every read through to the wrapped stream while carrying a name, a length supplied by the
 * caller and a flag that tells whether close was called.
 */
package com.talrovik.ag.storage.api.entity;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NamedFilterInputStream extends FilterInputStream implements Closeable {
    private final String name;
    private boolean wasClosed;
    private final long contentLength;

    public NamedFilterInputStream(String name, InputStream input, long contentLength) {
        super(input);
        this.name = name;
        this.contentLength = contentLength;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Set only after the wrapped stream closes, so a close that throws leaves the flag false.
        this.wasClosed = true;
    }

    public long getContentLength() {
        return this.contentLength;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return "NamedInputStream{, name='" + this.name + '\'' + '}';
    }

    public boolean wasClosed() {
        return this.wasClosed;
    }
}
