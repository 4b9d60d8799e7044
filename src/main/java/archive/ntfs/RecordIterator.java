package archive.ntfs;

import storage.fs.ntfs.index.EntryRecord;
import storage.fs.ntfs.index.RecordReader;

import java.util.Iterator;

/** Iterates the entries of a directory index. */
final
class RecordIterator implements Iterator<IndexEntry>
{
  private final
  Volume volume;
  private final
  Iterator<EntryRecord> entries;

  RecordIterator(Volume volume, RecordReader reader)
  {
    this.volume = volume;
    this.entries = reader.readEntries().iterator();
  }

  @Override
  public final
  boolean hasNext()
  {
    return entries.hasNext();
  }

  @Override
  public final
  IndexEntry next()
  {
    return new IndexEntry(volume, entries.next());
  }
}
