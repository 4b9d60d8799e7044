package com.fenbemex.image.cache;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.fenbemex.image.load.KeyFactory;

import java.io.File;
import java.io.IOException;

/**
 * Opens the thumbnail cache in the "thumbs" folder of the app's cache folder, holding at most
 * maxSize bytes; past that the entries used longest ago are removed. Entries are stored under the
 * SHA-256 of their key.
 */
public final class DiskLruCacheFactory implements DiskCache.Factory {
	private static final int APP_VERSION = 1;

	private final long maxSize;

	public DiskLruCacheFactory(long maxSize) {
		this.maxSize = maxSize;
	}

	/** The folder of the thumbnail cache. */
	public static File directory() {
		return new File(AppUtils.getCachePath(), "thumbs");
	}

	@Override
	public DiskCache build() {
		// no room to cache in: the caller falls back to a cache that keeps nothing
		if (maxSize <= 0) {
			return null;
		}
		final File directory = directory();
		if (!directory.isDirectory() && !directory.mkdirs()) {
			return null;
		}
		return new LruDiskCache(directory, maxSize);
	}

	static final class LruDiskCache implements DiskCache {
		private final File directory;
		private final long maxSize;
		private final KeyFactory keyFactory = new KeyFactory();
		private DiskLruCache cache;

		LruDiskCache(File directory, long maxSize) {
			this.directory = directory;
			this.maxSize = maxSize;
		}

		private synchronized DiskLruCache open() throws IOException {
			if (cache == null || cache.isClosed()) {
				cache = DiskLruCache.open(directory, APP_VERSION, 1, maxSize);
			}
			return cache;
		}

		@Override
		public File get(String key) {
			try {
				final DiskLruCache.Value value = open().get(keyFactory.safeKey(key));
				return value != null ? value.getFile(0) : null;
			} catch (IOException e) {
				DebugLog.logWarnTag("DiskCache", PathUtils.describeError(e));
				return null;
			}
		}

		@Override
		public boolean put(String key, Writer writer) {
			DiskLruCache.Editor editor = null;
			try {
				// null while another thread writes the same entry
				editor = open().edit(keyFactory.safeKey(key));
				if (editor == null) {
					return false;
				}
				if (!writer.encode(editor.getFile(0))) {
					return false;
				}
				editor.commit();
				return true;
			} catch (IOException e) {
				DebugLog.logWarnTag("DiskCache", PathUtils.describeError(e));
				return false;
			} finally {
				if (editor != null) {
					editor.abortUnlessCommitted();
				}
			}
		}

		@Override
		public boolean contains(String key) {
			return get(key) != null;
		}

		@Override
		public synchronized void clear() {
			try {
				open().delete();
			} catch (IOException e) {
				DebugLog.logWarnTag("DiskCache", PathUtils.describeError(e));
			} finally {
				cache = null;
			}
		}
	}
}
