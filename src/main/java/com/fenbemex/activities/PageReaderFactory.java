/*
 * Gives the StreamChunker a new chunk for a requested offset. The chunk is built from the owner's
 * tempFile stream opened at that offset, the file's extraSize and the size of the editor's
 * document.
 */
package com.fenbemex.activities;

import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.widgets.MiEditor;

// StreamChunker factory creating a new readable chunk starting at the given offset.
final class PageReaderFactory implements StreamChunker.StreamListener {

	private final TextEditorActivity$3 owner;
	private final MiEditor editor;

	PageReaderFactory(TextEditorActivity$3 owner, MiEditor editor) {
		this.owner = owner;
		this.editor = editor;
	}

	@Override
	public final StreamChunker.StreamChunk nextChunk(long offset) {
		TextEditorActivity$3 o = this.owner;
		MiEditor e = this.editor;
		StreamChunker.StreamChunk chunk = StreamChunker.newChunk(
			o.tempFile.openStream(offset),
			o.tempFile.extraSize,
			e.document.size);
		return chunk;
	}
}
