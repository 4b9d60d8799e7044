/*
 * Serves a fixed byte array as a stream chunk, wrapping the whole array in a fresh stream on every
 * request.
 */
package com.fenbemex.resources;

import com.fenbemex.fileinfo.StreamChunker;

import java.io.ByteArrayInputStream;

final class BytesSource implements StreamChunker.StreamListener {
    private final byte[] data;

    BytesSource(byte[] data) {
        this.data = data;
    }

    /**
     * The offset is ignored, so every call gets a new stream over the full array, sized to the
     * array and stamped with the current time.
     */
    public final StreamChunker.StreamChunk nextChunk(long offset) {
        byte[] data = this.data;
        return StreamChunker.newChunk(new ByteArrayInputStream(data),
                data.length, System.currentTimeMillis());
    }
}
