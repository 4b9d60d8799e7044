/*
 * Lets a StreamChunker read one archive entry: each nextChunk call asks the owning
 * ArchiveFileSystem for a new handle over the whole entry, and the requested chunk size is
 * ignored.
 */
package com.fenbemex.provider;

import zip.model.ArchiveEntry;

import com.fenbemex.fileinfo.StreamChunker.StreamChunk;
import com.fenbemex.fileinfo.StreamChunker.StreamListener;

final class ArchiveEntryStreamSource implements StreamListener {
	private final ArchiveEntry entry;
	private final ArchiveFileSystem owner;

	ArchiveEntryStreamSource(ArchiveFileSystem owner, ArchiveEntry entry) {
		this.owner = owner;
		this.entry = entry;
	}

	@Override
	public final StreamChunk nextChunk(final long chunkSize) {
		return owner.createStreamHandle(entry);
	}

}
