/*
 * Supplies upload chunks for a CSV export; every request, whatever its position, returns the chunk
 * that createCsvConfig builds for the same source file.
 */
package com.fenbemex.activities;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;

final class ItemSourceProvider implements StreamChunker.StreamListener {
  private final FileInfo source;

  ItemSourceProvider(FileInfo source) {
    this.source = source;
  }

  @Override
  public final StreamChunker.StreamChunk nextChunk(long pos) {
    return SQLiteEditorActivity.createCsvConfig(source);
  }
}
