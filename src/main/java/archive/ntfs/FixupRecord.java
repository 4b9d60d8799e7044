/*
 * Checks and undoes the per-sector fixups of a record in place in the shared array. The
 * update-sequence value sits at the start of the table. For i from 1 to count-1, the last two
 * bytes of the i-th sector must equal that value and are then replaced by table entry i. With
 * 512-byte sectors, i = 1 checks offset 510 and copies in the value at table offset + 2. A
 * mismatch throws an IOException.
 */
package archive.ntfs;

import lombok.SneakyThrows;

import java.io.IOException;

/**
 * A record contains a header with a fixup value (and table) - a sort of distributed
 * CRC. The fixups MUST be done to allow usage of the attributes.
 */
public
class FixupRecord extends ByteView
{
  /** volume **/
  public final
  VolumeLayout volume;

  /**
   * Constructor
   * @param volume
   * @param buffer
   * @param offset
   */
  @SneakyThrows
  public
  FixupRecord(VolumeLayout volume, byte[] buffer, int offset)
  {
    super(buffer, offset);
    this.volume = volume;

    // Now fixup source buffer
    int fixupTableOffset = getInt(0x04);
    int fixup = getInt(fixupTableOffset);
    int fixupCount = getInt(0x06);
    int blockSize = this.volume.bootSector.bytesPerSector;

    for(int i = +1; i < fixupCount; i++) {
      int fixupOffset = (i * blockSize) - 2;
      int fixupTableValueOffset = fixupTableOffset + (i * 2);

      // Stored value must match fixup
      if(getInt(fixupOffset) != fixup) {
        throw new IOException("Fixup error");
      }

      // Apply fixup value
      int fixupValue = getInt(fixupTableValueOffset);
      // This writes to the backing array at its absolute index, so every view over the buffer sees
      // the restored bytes.
      data[offset + fixupOffset + 0] = (byte) (fixupValue & 0xffL);
      data[offset + fixupOffset + 1] = (byte) ((fixupValue >>> 8) & 0xffL);
    }
  }
}
