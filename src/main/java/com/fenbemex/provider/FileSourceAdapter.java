/*
 * Supplies a local file to a StreamChunker. Every request, whatever its offset, reopens the file
 * from the start and reports its length and modification time.
 */
package com.fenbemex.provider;

import com.fenbemex.fileinfo.StreamChunker;

import java.io.File;

final class FileSourceAdapter implements StreamChunker.StreamListener {
	private final File file;

	FileSourceAdapter(File file) {
		this.file = file;
	}

	@Override
	public final StreamChunker.StreamChunk nextChunk(long offset) {
		return StreamChunker.newChunk(FileSystemProvider.openInputStream(file, 0), file.length(), file.lastModified());
	}
}
