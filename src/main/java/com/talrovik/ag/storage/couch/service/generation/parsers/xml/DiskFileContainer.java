/*
 * Exposes one disk file as a FileContainer whose path is taken relative to a root folder; the file
 * must lie under that root.
 */
package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DiskFileContainer implements FileContainer {

	private final File file;

	private final int rootFolderPathLength;

	public DiskFileContainer(final File file, final File rootFolder) {
		this.file = file;
		rootFolderPathLength = rootFolder.getAbsolutePath().length();
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getFileContent() throws IOException {
		return FileUtils.readFileToByteArray(file); 
	}

	/** {@inheritDoc} */
	@Override
	public String getFileContentAsString() throws IOException {
		return FileUtils.readFileToString(file, "UTF-8");
	}

	/** {@inheritDoc} */
	@Override
	public String getRelativePath() {

		// The root itself gives "/"; otherwise the root length plus one separator is cut off, e.g.
		// root /app and file /app/res/a.xml give "res/a.xml", and folders get a trailing "/".
		if (file.getAbsolutePath().length() == rootFolderPathLength) {
			return "/";
		} else {
			final String relativePath = file.getAbsolutePath().substring(1 + rootFolderPathLength);
			return file.isDirectory() ? relativePath + "/" : relativePath;
		}
	}
}
