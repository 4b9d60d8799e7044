package storage.fs.ntfs.index;

import archive.ntfs.ByteView;
import archive.ntfs.FileRecord;
import archive.ntfs.FixupRecord;
import storage.fs.ntfs.attribute.Attribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the file-name index of a directory record: the root node ($INDEX_ROOT) and every index
 * block ($INDEX_ALLOCATION) that its $BITMAP marks as in use.
 */
public final
class RecordReader
{
  private static final int INDEX_ROOT = 0x90, INDEX_ALLOCATION = 0xA0, BITMAP = 0xB0;
  /** DOS: an 8.3 alias of a name that has its own entry **/
  private static final int NAMESPACE_DOS = 2;

  private final
  FileRecord record;

  public
  RecordReader(FileRecord record)
  {
    this.record = record;
  }

  /**
   * @return the entries of all nodes that carry a name, without DOS aliases
   */
  public final
  List<EntryRecord> readEntries()
  {
    List<EntryRecord> entries = new ArrayList<EntryRecord>();
    Attribute root = record.findAttribute(INDEX_ROOT);
    if(root == null) {
      return entries;
    }
    int value = root.getInt(0x14);
    // The node header follows the 16-byte root header
    readNode(record, root, value + 0x10, entries);

    Attribute allocation = record.findAttribute(INDEX_ALLOCATION);
    if(allocation == null) {
      return entries;
    }
    int blockSize = root.getLowInt(value + 0x08);
    Attribute bitmap = record.findAttribute(BITMAP);
    long blocks = allocation.getDataSize() / blockSize;
    byte[] bit = new byte[1];
    for(long i = 0; i < blocks; i++) {
      if(bitmap != null) {
        bitmap.read(i / 8, bit, 0, 1);
        if((bit[0] & (1 << (i % 8))) == 0) {
          continue;
        }
      }
      byte[] buffer = new byte[blockSize];
      allocation.read(i * blockSize, buffer, 0, blockSize);
      if(buffer[0] != 'I' || buffer[1] != 'N' || buffer[2] != 'D' || buffer[3] != 'X') {
        continue;
      }
      FixupRecord block = new FixupRecord(record.volume, buffer, 0);
      // The node header follows the 24-byte block header
      readNode(block, block, 0x18, entries);
    }
    return entries;
  }

  private static
  void readNode(FixupRecord owner, ByteView base, int header, List<EntryRecord> entries)
  {
    int pos = header + base.getLowInt(header);
    int end = header + base.getLowInt(header + 0x04);
    while(pos + 0x10 <= end) {
      EntryRecord entry = new EntryRecord(owner, base, pos);
      int length = entry.getEntryLength();
      if(entry.isLast() || length == 0) {
        break;
      }
      if(entry.getNamespace() != NAMESPACE_DOS) {
        entries.add(entry);
      }
      pos += length;
    }
  }
}
