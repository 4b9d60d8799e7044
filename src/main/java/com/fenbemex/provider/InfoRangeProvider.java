/*
 * Chunk source that ignores totalWritten and on every call reopens the item from offset 0, pairing
 * that stream with the item's extraSize and size.
 */
package com.fenbemex.provider;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;

final class InfoRangeProvider implements StreamChunker.StreamListener {

	private final FileInfo source;

	InfoRangeProvider(FileInfo src) {
		this.source = src;
	}

	@Override
	public final StreamChunker.StreamChunk nextChunk(long totalWritten) {
		final FileInfo file = source;
		return StreamChunker.newChunk(file.openStream(0L), file.extraSize, file.size);
	}
}
