package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ZipApplicationContainer implements ApplicationContainer {

	private final ZipInputStream configurationSetZipInputStream;

	public ZipApplicationContainer(
			final ZipInputStream configurationSetZipInputStream) {
		this.configurationSetZipInputStream = configurationSetZipInputStream;
	}

	/**
	 * Reads from the current stream position to the end of the current entry, so it yields the
	 * full content only once per entry.
	 */
	byte[] getContent() throws IOException {
		// reads the content of the current ZIP entry
		return IOUtils.toByteArray(configurationSetZipInputStream);
	}

	String getContentAsString() throws IOException {
		// Decodes as UTF-8, as DiskFileContainer does.
		return new String(getContent(), StandardCharsets.UTF_8);
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<FileContainer> iterator() {
		return new FileContainerIterator();
	}

	/**
	 * Implements iterator to iterate over files stored in ZIP.
	 */
	protected class FileContainerIterator implements Iterator<FileContainer> {

		private ZipEntry currentEntry = null;

		@Override
		public boolean hasNext() {
			try {
				// hasNext advances the stream itself. Calling it twice skips an entry, so call it
				// once before each next.
				currentEntry = configurationSetZipInputStream.getNextEntry();
			} catch (IOException e) {
				// Iterator methods cannot throw checked exceptions
				throw new RuntimeException(e);
			}
			return currentEntry != null;
		}

		/** {@inheritDoc} */
		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove is not allowed");
		}

		/** {@inheritDoc} */
		@Override
		public FileContainer next() {
			// Wraps the entry that the last hasNext moved to. It does not advance the stream.
			return new ZipFileContainer(currentEntry, ZipApplicationContainer.this);
		}

	}
}
