package com.fenbemex.fileio;

import app.util.DebugLog;
import app.util.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves a stream into another on a thread of its own, e.g. a file into the write end of a pipe
 * whose read end was handed to another app.
 */
public final class StreamPump {

	public static final class CopyThread extends Thread {
		private final InputStream in;
		private final OutputStream out;
		private final int bufferSize;

		public CopyThread(InputStream in, OutputStream out, int bufferSize) {
			super("StreamPump");
			this.in = in;
			this.out = out;
			this.bufferSize = bufferSize > 0 ? bufferSize : 8192;
		}

		@Override
		public void run() {
			try {
				// Both streams are closed at the end, which tells the reader of a pipe it is done.
				StreamUtils.copyStream(in, out, bufferSize);
			} catch (Throwable e) {
				DebugLog.logErrorException("StreamPump", e);
			}
		}
	}
}
