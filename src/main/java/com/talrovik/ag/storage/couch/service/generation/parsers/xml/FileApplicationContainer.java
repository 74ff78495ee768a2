package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FileApplicationContainer implements ApplicationContainer {

	private final File applicationFolder;

	public FileApplicationContainer(final File folder) {
		this.applicationFolder = folder;
	}

	/**
	 * Collects the given file and, for a directory, all folders and files
	 * below it.
	 * 
	 * @param file
	 *            start file or folder
	 * @return list of files
	 */
	private List<File> buildList(final File file) {
		// Pre-order: each directory precedes its contents, and the starting folder is included.
		if (file.isDirectory()) {
			List<File> files = new ArrayList<>();
			files.add(file);
			for (File child : file.listFiles()) {
				files.addAll(buildList(child));
			}
			return files;
		} else {
			return Arrays.asList(file);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<FileContainer> iterator() {
		// The whole tree is listed when the iterator is created, so later disk changes are not
		// seen by it.
		final Iterator<File> iterator = buildList(applicationFolder).iterator();
		return new Iterator<FileContainer>() {

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			/** {@inheritDoc} */
			@Override
			public void remove() {
				throw new UnsupportedOperationException("remove is not allowed");
			}

			/** {@inheritDoc} */
			@Override
			public FileContainer next() {
				// Every container is built relative to the application folder.
				return new DiskFileContainer(iterator.next(), applicationFolder);
			}
		};
	}
}
