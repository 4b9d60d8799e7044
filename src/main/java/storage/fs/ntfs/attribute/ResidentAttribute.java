package storage.fs.ntfs.attribute;

import archive.ntfs.FileRecord;

/**
 * An attribute whose value is stored in the record: its length is at 0x10 and its offset in the
 * attribute at 0x14.
 */
public
class ResidentAttribute extends Attribute
{
  public
  ResidentAttribute(FileRecord record, int offset)
  {
    super(record, offset);
  }
}
