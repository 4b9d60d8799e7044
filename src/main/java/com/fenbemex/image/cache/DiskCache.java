package com.fenbemex.image.cache;

import java.io.File;

/**
 * Files kept on disk under string keys.
 */
public interface DiskCache {

	/** The file stored under the key, or null when there is none. */
	File get(String key);

	/** Stores what the writer writes under the key; true when it was written. */
	boolean put(String key, Writer writer);

	boolean contains(String key);

	/** Removes every entry. */
	void clear();

	interface Writer {
		/** Writes the entry into the file; true on success. */
		boolean encode(File file);
	}

	interface Factory {
		/** The cache, or null when it cannot be opened. */
		DiskCache build();
	}
}
