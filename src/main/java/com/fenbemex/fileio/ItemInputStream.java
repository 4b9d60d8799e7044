package com.fenbemex.fileio;

import com.fenbemex.fileinfo.FileInfo;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Reads an item from its start through its own provider. A provider that gives no stream makes
 * the constructor throw, so failing to open is told apart from an empty item.
 */
public final class ItemInputStream extends FilterInputStream {

	public ItemInputStream(FileInfo fi) throws FileNotFoundException {
		super(open(fi));
	}

	private static InputStream open(FileInfo fi) throws FileNotFoundException {
		InputStream in = fi.openStream(0L);
		if (in == null) {
			throw new FileNotFoundException(fi.path);
		}
		return in;
	}
}
