/*
 * Passes every write, flush and close straight to the wrapped stream, then tells a listener that
 * close has run, so the owner learns when the stream is finished.
 */
package com.fenbemex.h.a.bluetooth;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CallbackOutputStream extends FilterOutputStream {
	private OutputCloseListener listener;

	public interface OutputCloseListener {
		public void onClose();
	}

	public CallbackOutputStream(OutputStream out, OutputCloseListener l) {
		super(out);
		listener = l;
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		out.write(buffer);
	}

	/**
	 * out is nulled so the delegate is closed only once. The listener sits in finally, so it fires
	 * even if closing throws, and again on each later close call.
	 */
	@Override
	public void close() throws IOException {
		try {
			if (out != null) {
				out.close();
				out = null;
			}
		} finally {
			if (listener != null) {
				listener.onClose();
			}
		}
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Overridden because FilterOutputStream would otherwise write the array one byte at a time.
	 */
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		out.write(buffer, offset, count);
	}

	@Override
	public void write(int oneByte) throws IOException {
		out.write(oneByte);
	}
}
