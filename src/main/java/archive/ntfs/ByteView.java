/*
 * Reads little-endian values out of a byte array at positions relative to a base offset. Every
 * getter adds its argument to that base, so a view at offset 512 answers getX(n) from data[512 +
 * n]. A view built from another view shares the same array and adds the two offsets. Bytes patched
 * in the array, as FixupRecord does, are therefore seen by every view over it.
 */
package archive.ntfs;

import storage.fs.ntfs.util.ByteUtil;

/**
 * Provides a 'View' onto a buffer - converting various bytes into their
 * Java representations.
 */
public
class ByteView
{
  /** data **/
  byte[] data;
  /** offset **/
  int offset;

  /**
   * Constructor
   * @param other shared data
   * @param offset also share data from this offset
   */
  public
  ByteView(ByteView other, int offset)
  {
    this.data = other.data;
    // Offsets add up: a view at 100 built over a view at 16 reads from array index 116.
    this.offset = other.offset + offset;
  }

  /**
   * Constructor
   * @param array byte[] to view
   */
  public
  ByteView(byte[] array, int offset)
  {
    this.data = array;
    this.offset = offset;
  }

  /**
   * Copies len bytes starting at the given offset into dst.
   *
   * @param offset   the first byte to copy
   * @param buffer      the destination byte array
   * @param len      the number of bytes to copy
   */
  public final
  void copyTo(int offset, byte[] buffer, int len)
  {
    // The copy always lands at index 0 of buffer, whatever the source offset.
    System.arraycopy(this.data, this.offset + offset, buffer, 0, len);
  }

  /**
   * @param offset index of unsigned byte
   * @return an unsigned byte
   */
  public final
  int getUnsignedByte(int offset)
  {
    // Masking with 255 turns the stored byte -1 into 255.
    return data[offset + this.offset] & 255;
  }

  /**
   * @param offset int start offset
   * @return int read from byte Array
   */
  public final
  int getInt(int offset)
  {
    return ByteUtil.getInt(this.data, this.offset + offset);
  }

  /**
   * @param offset long start offset
   * @return long from byte[]
   */
  public final
  long getLong(int offset)
  {
    return ByteUtil.getLong(this.data, this.offset + offset);
  }

  /**
   * @param offset lower int start offset
   * @return the value of getLong as int
   */
  public final
  int getLowInt(int offset)
  {
    return (int) ByteUtil.getLong(this.data, this.offset + offset);
  }

  /**
   * @param offset 48bit value start offset
   * @return a long from byte array
   */
  public final
  long getLong48(int offset)
  {
    byte[] data = this.data;
    int start = this.offset + offset;
    long l0 = data[start + 0] & 0xFF;
    long l1 = data[start + 1] & 0xFF;
    long l2 = data[start + 2] & 0xFF;
    long l3 = data[start + 3] & 0xFF;
    long l4 = data[start + 4] & 0xFF;
    // Bytes 01 02 03 04 05 06 give 0x060504030201, lowest byte first. Each byte is masked before
    // shifting so sign bits don't spread. The cast to long comes before the shift by 40, because
    // an int shift by 40 would only shift by 8.
    return (long) (data[start + 5] & 0xFF) << 40 | l4 << 32 | l3 << 24 | l2 << 16 | l1 << 8 | l0;
  }

  /**
   * @param offset index of the byte
   * @return a signed byte
   */
  public final
  int getSignedByte(int offset)
  {
    // This keeps the sign, so 0xFF gives -1, unlike getUnsignedByte.
    return (int) this.data[this.offset + offset];
  }

  /**
   * @param offset short value start offset
   * @return a int value from byte array
   */
  public final
  int getShort(int offset)
  {
    return ByteUtil.getShort(this.data, this.offset + offset);
  }

  /**
   * @param offset a value start offset
   * @return a long value from byte array
   */
  public final
  long getLongBig(int offset)
  {
    return ByteUtil.getLongBig(this.data, this.offset + offset);
  }

  /**
   * @param offset the char start offset
   * @return a char from byte array
   */
  public final
  char getChar(int offset)
  {
    int a = this.data[this.offset + offset] & 0xFF;
    // The low byte comes first, so bytes 0x41 0x00 give 'A'.
    return (char) ((this.data[this.offset + offset + 1] & 0xFF) << 8 | a);
  }
}
