/*
 * Adds a content type and an id to the named stream. Constructors without an id reuse the name as
 * the id, and those without a length pass -1; all of them end in the five-argument constructor.
 */
package com.talrovik.ag.storage.api.entity;

import java.io.IOException;
import java.io.InputStream;

public class NamedInputStream extends NamedFilterInputStream {

    private final String contentType;

    private final String id;
    /**
     * Kept apart from the parent's private flag. A normal close sets both after the wrapped stream
     * closes, and wasClosed here reports this one.
     */
    private boolean wasClosed;

    public NamedInputStream(String name, InputStream input, String contentType) {
        this(name, name, input, contentType);

    }

    @Override
    public void close() throws IOException {
        super.close();
        this.wasClosed = true;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getId() {
        return this.id;
    }

    @Override
    public boolean wasClosed() {
        return this.wasClosed;
    }

    public NamedInputStream(String name, InputStream input, String contentType, long length) {
        this(name, name, input, contentType, length);
    }

    public NamedInputStream(String name, String id, InputStream input, String contentType) {
        this(name, id, input, contentType, -1L);
    }

    public NamedInputStream(String name, String id, InputStream input, String contentType, long length) {
        super(name, input, length);
        this.id = id;
        this.contentType = contentType;
    }
}
