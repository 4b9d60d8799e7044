package com.fenbemex.fileio;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Reads its source through a buffer of the given size, so small reads and skips are served from
 * memory and the stream supports mark and reset.
 */
public final class BufferedFileInput extends BufferedInputStream {

	public BufferedFileInput(InputStream in) {
		super(in);
	}

	public BufferedFileInput(InputStream in, int bufferSize) {
		// A size below 1 (e.g. an unset setting) falls back to the default buffer.
		super(in, bufferSize > 0 ? bufferSize : 8192);
	}
}
