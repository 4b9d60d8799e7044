package com.fenbemex.fileio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives at most limit bytes of its source and then reports end of stream, so one part of a
 * longer stream can be read as a whole stream.
 */
public final class LimitedStream extends FilterInputStream {
	private long remaining;

	public LimitedStream(InputStream in, long limit) {
		super(in);
		remaining = Math.max(0, limit);
	}

	@Override
	public int read() throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		int b = in.read();
		if (b >= 0) {
			remaining--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (remaining <= 0) {
			return -1;
		}
		int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n > 0) {
			remaining -= n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = in.skip(Math.min(n, remaining));
		if (skipped > 0) {
			remaining -= skipped;
		}
		return skipped;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(in.available(), remaining);
	}

	@Override
	public boolean markSupported() {
		// A reset would have to give back the counted bytes; not needed by the callers.
		return false;
	}
}
