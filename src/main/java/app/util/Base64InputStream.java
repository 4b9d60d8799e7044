/*
 * Decodes base-64 read from a wrapped stream into raw bytes. Encoded input is pulled in chunks of
 * up to 2048 bytes, handed to the decoder, and the decoder's output array serves as the read
 * buffer, with bufferPos and bufferLimit marking its unread part. When the wrapped stream ends,
 * the decoder is called once more with an empty chunk and the finish flag set, so any trailing
 * output is flushed. Mark and reset are not supported.
 */
package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Base64InputStream extends FilterInputStream {
	private final Base64Codec.Coder decoder;
	private boolean eof;
	private byte[] buffer;
	private int bufferPos, bufferLimit;
	private static byte[] EMPTY_BYTES = new byte[0];

	public Base64InputStream(InputStream in) {
		super(in);
		this.eof = false;
		this.buffer = new byte[2048];
		this.decoder = new Base64Codec.Decoder(0, null);
		// Allocated once from maxOutputSize and reused for every chunk.
		this.decoder.output = new byte[decoder.maxOutputSize()];
		this.bufferPos = 0;
		this.bufferLimit = 0;
	}

	private void fillBuffer() throws IOException {
		if (eof) {
			return;
		}
		int count = in.read(buffer);
		boolean result;
		if (count == -1) {
			eof = true;
			result = decoder.process(EMPTY_BYTES, 0, true);
		} else {
			result = decoder.process(buffer, count, false);
		}
		if (!result) {
			throw new Base64Exception("bad base-64");
		}
		bufferLimit = decoder.outputLength;
		bufferPos = 0;
	}

	@Override
	public int read() throws IOException {
		// Loops because a chunk can leave no decoded output, so reading continues until bytes
		// appear or input ends.
		while (!eof && bufferPos >= bufferLimit) {
			fillBuffer();
		}
		if (bufferPos >= bufferLimit) {
			return -1;
		} else {
			// The mask yields 0..255, so a data byte is never confused with the -1 end marker.
			return decoder.output[bufferPos++] & 0xff;
		}
	}

	@Override
	public int read(byte[] buffer, int off, int len) throws IOException {
		while (!eof && bufferPos >= bufferLimit) {
			fillBuffer();
		}
		if (bufferPos >= bufferLimit) {
			return -1;
		} else {
			// Returns at most what one decoded chunk still holds, which may be fewer than len.
			int copy = Math.min(len, bufferLimit - bufferPos);
			System.arraycopy(decoder.output, bufferPos, buffer, off, copy);
			bufferPos += copy;
			return copy;
		}
	}

	@Override
	public long skip(long n) throws IOException {
		// Refills at most once, so it can skip fewer than n bytes.
		if (bufferPos >= bufferLimit) {
			fillBuffer();
		}
		if (bufferPos >= bufferLimit) {
			return 0;
		} else {
			long skip = Math.min(n, bufferLimit - bufferPos);
			bufferPos += skip;
			return skip;
		}
	}

	@Override
	public int available() {
		// Counts only decoded bytes already buffered, not bytes waiting in the wrapped stream.
		return bufferLimit - bufferPos;
	}

	@Override
	public void mark(int readlimit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void close() throws IOException {
		in.close();
		buffer = null;
	}
}
