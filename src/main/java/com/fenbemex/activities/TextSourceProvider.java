/*
 * Supplies stream chunks to StreamChunker on request. Each call opens the host's stream at the
 * requested offset and wraps it, passing the host's extraSize as the total and the page decoder's
 * size.
 */
package com.fenbemex.activities;

import com.fenbemex.fileinfo.StreamChunker;

import editor.EventListener;

import java.io.InputStream;

final class TextSourceProvider implements StreamChunker.StreamListener {
    private final CodeEditorActivity$8 activity;
    private final EventListener view;

    TextSourceProvider(CodeEditorActivity$8 activity, EventListener view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final StreamChunker.StreamChunk nextChunk(long offset) {
        final CodeEditorActivity$8 self = activity;
        final EventListener ev = view;
        // A new stream is opened on every call, so each chunk starts at its own offset instead of
        // continuing a shared stream.
        final InputStream stream = self.host.openStream(offset);
        final long total = self.host.extraSize;
        return StreamChunker.newChunk(stream, total, ev.decoder.size);
    }
}
