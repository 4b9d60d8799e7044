/*
 * Adapts one FileInfo to StreamChunker: each nextChunk call opens the entry's stream at the
 * requested offset and wraps it with the entry's extraSize and size.
 */
package app.util;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;

final class FileChunkSource implements StreamChunker.StreamListener {
  private final FileInfo entry;

  FileChunkSource(FileInfo entry) {
    this.entry = entry;
  }

  @Override
  public final StreamChunker.StreamChunk nextChunk(long offset) {
    FileInfo info= entry;
    return StreamChunker.newChunk(info.openStream(offset), info.extraSize, info.size);
  }
}
