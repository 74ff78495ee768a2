/*
 * Passes through only ZIP entries whose relative path appears exactly in the given list, skipping
 * the rest of the stream.
 */
package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * Extends {@link ZipApplicationContainer} with possibility to filter result.
 */
public class FilteredZipApplicationContainer extends ZipApplicationContainer {

	private List<String> _matchingPaths;

	public FilteredZipApplicationContainer(final ZipInputStream zipInputStream,
			final List<String> matchingPaths) {
		super(zipInputStream);
		this._matchingPaths = matchingPaths;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<FileContainer> iterator() {
		return new FilteredFileContainerIterator();
	}

	/**
	 * Implementation of filtered file iterator.
	 */
	protected class FilteredFileContainerIterator extends FileContainerIterator {

		private FileContainer nextMatching() {
			FileContainer fileContainer = null;
			// iterate over entries and stop at first matching one
			boolean found = false;
			// Each super.hasNext call advances the shared stream to the next entry, so skipped
			// entries are consumed and cannot be revisited.
			while (!found && super.hasNext()) {
				fileContainer = super.next();
				found = _matchingPaths.contains(fileContainer.getRelativePath());
			}
			if (found) {
				return fileContainer;
			} else {
				return null;
			}
		}

		private FileContainer _pending;

		/** {@inheritDoc} */
		@Override
		public boolean hasNext() {
			// The match is cached in _pending so repeated hasNext calls do not advance the stream
			// again; next clears it, so the following hasNext moves on, and an entry's content
			// must be read before that call.
			if (_pending == null) {
				_pending = nextMatching();
			}
			return _pending != null;
		}

		/** {@inheritDoc} */
		@Override
		public FileContainer next() {
			hasNext();
			FileContainer result = _pending;
			_pending = null;
			return result;
		}

	}

}
