// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.net.URI;

/**
 * A remote database at a ws:// or wss:// URL; the replicator speaks plain HTTP(S) to it, so it maps the scheme back to
 * http:// or https://.
 */
public final class URLEndpoint implements Endpoint {
    private final URI url;

    public URLEndpoint(URI url) {
        this.url = url;
    }

    public URI getURL() {
        return url;
    }

    /** The HTTP base URL of the remote database, without a trailing slash. */
    String httpBase() {
        String text = url.toString().replaceFirst("^wss:", "https:").replaceFirst("^ws:", "http:");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    @Override
    public String toString() {
        return "URLEndpoint{" + url + "}";
    }
}
