package storage.fs.ntfs.index;

import archive.ntfs.ByteView;
import archive.ntfs.FixupRecord;
import archive.ntfs.IntList;

/**
 * An index entry: file reference (0x00), entry length (0x08), key length (0x0A), flags (0x0C)
 * and, from 0x10, the key: a copy of the file's $FILE_NAME value.
 */
public final
class EntryRecord extends ByteView
{
  /** the record or index block holding this entry **/
  public final
  FixupRecord owner;

  EntryRecord(FixupRecord owner, ByteView base, int offset)
  {
    super(base, offset);
    this.owner = owner;
  }

  final
  int getEntryLength()
  {
    return getInt(0x08);
  }

  /** @return true for the node's closing entry, which has no key */
  final
  boolean isLast()
  {
    return (getInt(0x0C) & 0x02) != 0;
  }

  final
  int getNamespace()
  {
    return getUnsignedByte(0x51);
  }

  public final
  String getFileName()
  {
    return IntList.readName(this, 0x52, getUnsignedByte(0x50));
  }

  /** @return true if the file-name flags mark a directory (it has a file-name index) */
  public final
  boolean isDirectory()
  {
    return (getLong(0x48) & 0x10000000L) != 0;
  }
}
