/*
 * Wraps one ZIP entry; the entry name is its path, and its content is read from the owning
 * container's shared stream at whatever entry is current.
 */
package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.io.IOException;
import java.util.zip.ZipEntry;

public class ZipFileContainer implements FileContainer {

	private ZipEntry zipEntry;

	private ZipApplicationContainer zipApplicationContainer;

	public ZipFileContainer(final ZipEntry zipEntry, final ZipApplicationContainer zipApplicationContainer) {
		this.zipEntry = zipEntry;
		this.zipApplicationContainer = zipApplicationContainer;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getFileContent() throws IOException {
		// Gives this entry's bytes only before the iterator advances past it; afterwards the
		// stream sits on a later entry and its bytes are returned instead.
		return zipApplicationContainer.getContent();
	}
	
	/** {@inheritDoc} */
	@Override
	public String getFileContentAsString() throws IOException {
		return zipApplicationContainer.getContentAsString();
	}

	/** {@inheritDoc} */
	@Override
	public String getRelativePath() {
		return zipEntry.getName();
	}

}
