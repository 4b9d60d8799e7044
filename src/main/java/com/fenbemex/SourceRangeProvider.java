/*
 * Supplies stream chunks for the plugin copy in ExtractPluginTask: each request reopens the source
 * at the given offset and wraps it with the source's extraSize and size.
 */
package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;

final class SourceRangeProvider implements StreamChunker.StreamListener {
    private final FileInfo source;

    SourceRangeProvider(FileInfo source) {
        this.source = source;
    }

    @Override
    public final StreamChunker.StreamChunk nextChunk(long offset) {
        FileInfo source = this.source;
        return StreamChunker.newChunk(source.openStream(offset), source.extraSize, source.size);
    }
}
