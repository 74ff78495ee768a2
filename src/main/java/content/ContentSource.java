/*
 * Abstract content source that reports its length and opens an input stream for reading it.
 */
package content;

import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class ContentSource {
	public abstract long getContentLength();
	public abstract InputStream getInputStream() throws FileNotFoundException;
}
