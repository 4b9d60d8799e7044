/*
 * Reads the time and the flag word from a resident standard-information value. Both offsets count
 * from the value offset stored at 0x14 of the attribute header. For example, a value offset of
 * 0x18 reads the time at 0x20 and the flags at 0x38.
 */
package archive.ntfs;

import storage.fs.ntfs.attribute.ResidentAttribute;

/**
 * Resident attribute holding a timestamp and the flags (read-only etc.) of a record.
 */
public final
class StandardInformation extends ResidentAttribute
{
 /**
  * Constructor
  * @param fileRecord the record
  * @param offset the offset
  */
 public
 StandardInformation(FileRecord fileRecord, int offset)
 {
   super(fileRecord, offset);
 }

 /**
  * @return the 64-bit time stored 8 bytes after the value offset
  */
 public final
 long getCreationTime()
 {
   return this.getLongBig(this.getInt(0x14) + 8);
 }

 /**
  * @return read only flag.
  */
 public final
 boolean isReadOnlyFlag()
 {
   // Bit 0 of the flag word is the read-only flag.
   return (getFlags() & 0x0001) != 0;
 }

 /**
  * @return hidden
  */
 public final
 boolean isHidden()
 {
   // Bit 1 of the flag word is the hidden flag.
   return (getFlags() & 0x0002) != 0;
 }

 /**
   * @return the flags stored 32 bytes after the value offset
   */
  @Override
  public final
  int getFlags()
  {
    return this.getShort(this.getInt(0x14) + 0x20);
  }
}
