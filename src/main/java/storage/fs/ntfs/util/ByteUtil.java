package storage.fs.ntfs.util;

/** Little-endian reads of the on-disk NTFS fields. */
public final
class ByteUtil
{
  private
  ByteUtil()
  {
  }

  /** @return the unsigned 16-bit value at offset */
  public static
  int getInt(byte[] data, int offset)
  {
    return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
  }

  /** @return the signed 16-bit value at offset */
  public static
  int getShort(byte[] data, int offset)
  {
    return (short) getInt(data, offset);
  }

  /** @return the unsigned 32-bit value at offset */
  public static
  long getLong(byte[] data, int offset)
  {
    return (long) getInt(data, offset) | (long) getInt(data, offset + 2) << 16;
  }

  /** @return the 64-bit value at offset */
  public static
  long getLongBig(byte[] data, int offset)
  {
    return getLong(data, offset) | getLong(data, offset + 4) << 32;
  }
}
