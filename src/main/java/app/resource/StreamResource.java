/*
 * Pairs a content source with a name and URL: openStream delegates to the source on each call,
 * while the name and URL are only stored and returned.
 */
package app.resource;

import content.ContentSource;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class StreamResource {

    private final ContentSource source;
    private final String name;
    private final String url;

    public StreamResource( ContentSource source, String name, String url ) {
        this.source = source;
        this.name = name;
        this.url = url;
    }

    public InputStream openStream() throws FileNotFoundException {
        return source.getInputStream();
    }

    public String getUrl() {
        return url;
    }

    public String getName(){
        return name;
    }
}
