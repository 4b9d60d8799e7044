package com.fenbemex.image.cache;

import java.io.File;

/**
 * The cache used when no disk cache could be opened: it stores nothing.
 */
public final class DefaultDiskCache implements DiskCache {

	@Override
	public File get(String key) {
		return null;
	}

	@Override
	public boolean put(String key, Writer writer) {
		return false;
	}

	@Override
	public boolean contains(String key) {
		return false;
	}

	@Override
	public void clear() {
	}
}
