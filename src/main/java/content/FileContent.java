/*
 * Serves a file as content. The length is read from the file on every call, and each
 * getInputStream call opens a new FileInputStream that the caller must close.
 */
package content;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileContent extends ContentSource {

	private File file;

	public FileContent(File file) {
		this.file = file;
	}

	@Override
	public long getContentLength() {
		// File.length returns 0 for a missing file, while getInputStream throws
		// FileNotFoundException for the same file.
		return file.length();
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}

}
