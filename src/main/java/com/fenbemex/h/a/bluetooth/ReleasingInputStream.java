/*
 * Wraps an input stream, passes every read, skip, mark and query on to it, and tells a listener
 * when it is closed.
 */
package com.fenbemex.h.a.bluetooth;

import java.io.IOException;
import java.io.InputStream;

public final class ReleasingInputStream extends InputStream {
	private InputStream stream;
	private StreamCloseListener closeListener;

	public interface StreamCloseListener {
		public void onClose();
	}

	public ReleasingInputStream(InputStream is, StreamCloseListener l) {
		stream = is;
		closeListener = l;
	}

	@Override
	public int read() throws IOException {
		return stream.read();
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		return stream.read(buffer, offset, count);
	}

	@Override
	public int read(byte[] b) throws IOException {
		return stream.read(b);
	}

	@Override
	public boolean markSupported() {
		return stream.markSupported();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return stream.skip(byteCount);
	}

	@Override
	public int available() throws IOException {
		return stream.available();
	}

	/**
	 * Closes the delegate only once, by nulling it. The listener sits in finally, so it fires even
	 * when the delegate's close throws, and again on each later close call. In ObexClient this is
	 * what clears the client's busy flag.
	 */
	@Override
	public void close() throws IOException {
		try {
			if (stream != null) {
				stream.close();
				stream = null;
			}
		} finally {
			if (closeListener != null) {
				closeListener.onClose();
			}
		}
	}

	@Override
	public void mark(int readLimit) {
		stream.mark(readLimit);
	}

	@Override
	public synchronized void reset() throws IOException {
		stream.reset();
	}
}
