/*
 * Reads a stream in pieces: the caller asks nextChunk for a byte offset, and the supplied listener
 * returns a StreamChunk holding an InputStream with its start and end values. The chunker keeps no
 * state beyond the listener, which must not be null. Closing a chunk closes its stream quietly.
 */
package com.fenbemex.fileinfo;

import app.util.CommonUtils;

import java.io.Closeable;
import java.io.InputStream;

public final class StreamChunker {

	private final StreamChunker.StreamListener listener;

	private StreamChunker(StreamChunker.StreamListener listener) {
		this.listener = java.util.Objects.requireNonNull(listener, "StreamListener must not be null.");
	}

	public static StreamChunker.StreamChunk newChunk(InputStream stream, long position, long length) {
		return new StreamChunker.StreamChunk(stream, position, length);
	}

	public static StreamChunker of(StreamChunker.StreamListener listener) {
		return new StreamChunker(listener);
	}

	public static StreamChunker fromSupplier(StreamChunker.StreamListener listener) {
		return of(listener);
	}

	public final StreamChunker.StreamChunk nextChunk(long offset) {
		return this.listener.nextChunk(offset);
	}

	public static final class StreamChunk implements Closeable {
		public InputStream stream;
		public long start;
		public long end;

		/**
		 * end takes the length argument as given, so newChunk(s, 100, 50) gives start 100 and end
		 * 50.
		 */
		private StreamChunk(InputStream stream, long startPos, long lengthBytes) {
			this.stream = stream;
			this.start = startPos;
			this.end = lengthBytes;
		}

		public final void close() {
			CommonUtils.closeQuietly(this.stream);
		}
	}

	public interface StreamListener {
		StreamChunker.StreamChunk nextChunk(long offset);
	}
}
