package com.fenbemex.fileio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes taken from its source and tells a listener the new byte position after each
 * read or skip, so a view reading a file in portions knows how far into the file it is.
 */
public final class ChunkedStream extends FilterInputStream {

	public interface PositionListener {
		void onPositionChanged(long newPosition);
	}

	private final PositionListener listener;
	private long position;

	public ChunkedStream(InputStream in, PositionListener listener) {
		super(in);
		this.listener = listener;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0) {
			advance(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0) {
			advance(n);
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = in.skip(n);
		if (skipped > 0) {
			advance(skipped);
		}
		return skipped;
	}

	@Override
	public boolean markSupported() {
		// A reset would move the position back behind the listener's back.
		return false;
	}

	private void advance(long n) {
		position += n;
		if (listener != null) {
			listener.onPositionChanged(position);
		}
	}
}
