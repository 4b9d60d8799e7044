/*
 * Feeds a StreamChunker from one FileInfo, opening the item's stream at each requested offset.
 */
package com.fenbemex.provider;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;

final class ItemSourceFactory implements StreamChunker.StreamListener {

	private final FileInfo item;

	ItemSourceFactory(final FileInfo item) {
		this.item = item;
	}

	@Override
	public final StreamChunker.StreamChunk nextChunk(final long start) {
		final FileInfo item = this.item;
		// Each call opens a new stream at start. The item's extraSize and size go with it
		// unchanged, whatever the offset.
		return (StreamChunker.newChunk(item.openStream(start), item.extraSize, item.size));
	}

}
