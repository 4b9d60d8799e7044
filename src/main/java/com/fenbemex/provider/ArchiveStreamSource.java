/*
 * Lets a StreamChunker read one ArchiveContainer item: each nextChunk call asks the owning
 * container for a new handle, and the requested chunk size is ignored.
 */
package com.fenbemex.provider;

import com.fenbemex.fileinfo.StreamChunker.StreamChunk;
import com.fenbemex.fileinfo.StreamChunker.StreamListener;

final class ArchiveStreamSource implements StreamListener {
	private final ArchiveContainer.ArchiveItem entry;
	private final ArchiveContainer owner;

	ArchiveStreamSource(ArchiveContainer owner, ArchiveContainer.ArchiveItem entry) {
		this.owner = owner;
		this.entry = entry;
	}

	@Override
	public final StreamChunk nextChunk(final long chunkSize) {
		return owner.createStreamHandle(entry);
	}

}
