package com.fenbemex.fileio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream, so decoders can mark and reset it, that also carries what a response told
 * about its body. Fields left unknown stay null or 0.
 */
public final class Thumbnail extends BufferedInputStream {
	public String mediaType;
	public String charsetName;
	public long contentLength;
	public long lastModified;
	public String fileName;
	/** Run once when a read fails, so the request behind the stream can be cancelled. */
	public Runnable failureListener;

	public Thumbnail(InputStream in) {
		super(in, 8192);
	}

	@Override
	public synchronized int read() throws IOException {
		try {
			return super.read();
		} catch (IOException e) {
			throw failed(e);
		}
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		try {
			return super.read(b, off, len);
		} catch (IOException e) {
			throw failed(e);
		}
	}

	/**
	 * Skips until n bytes are passed or the stream ends, so a stream skipped by an offset begins
	 * there. Returns the count skipped.
	 */
	@Override
	public synchronized long skip(long n) throws IOException {
		long skipped = 0;
		try {
			while (skipped < n) {
				long now = super.skip(n - skipped);
				if (now <= 0) {
					// skip may return 0 before the end; one read tells which
					if (super.read() < 0) {
						break;
					}
					now = 1;
				}
				skipped += now;
			}
		} catch (IOException e) {
			throw failed(e);
		}
		return skipped;
	}

	private IOException failed(IOException e) {
		Runnable listener = failureListener;
		failureListener = null;
		if (listener != null) {
			listener.run();
		}
		return e;
	}
}
