/*
 * Supplies a FileInfo to a StreamChunker by opening the provider's stream at the requested offset.
 * item.extraSize and item.size fill the slots where FileSourceAdapter passes length and
 * modification time.
 */
package com.fenbemex.provider;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;

final class ItemSourceAdapter implements StreamChunker.StreamListener {
	private final AbstractFileSystem provider;
	private final FileInfo item;

	ItemSourceAdapter(AbstractFileSystem provider, FileInfo item) {
		this.provider = provider;
		this.item = item;
	}

	@Override
	public final StreamChunker.StreamChunk nextChunk(long offset) {
		return StreamChunker.newChunk(provider.openStream(item, offset), item.extraSize, item.size);
	}
}
