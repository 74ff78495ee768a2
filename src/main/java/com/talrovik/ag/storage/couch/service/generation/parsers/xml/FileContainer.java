/*
 * Abstracts a file held on disk or in an archive; a relative path ending in "/" marks a directory,
 * and every non-directory counts as a file.
 */
package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.io.IOException;

/**
 * Generic file interface independent of file system.
 */
public interface FileContainer {

	byte[] getFileContent() throws IOException;
	
	String getFileContentAsString() throws IOException;
	
	String getRelativePath();

	default boolean isDirectory() {
		return getRelativePath().endsWith("/");
	}

	default boolean isFile() {
		return !isDirectory();
	}
}
