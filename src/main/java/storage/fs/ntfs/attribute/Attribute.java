package storage.fs.ntfs.attribute;

import archive.ntfs.ByteView;
import archive.ntfs.FileRecord;

/**
 * An attribute of an MFT record: a header (type, length, resident flag, name) followed by its
 * value (resident) or by the data runs locating the value on the volume (non-resident).
 */
public
class Attribute extends ByteView
{
  /** record holding this attribute **/
  public final
  FileRecord record;

  public
  Attribute(FileRecord record, int offset)
  {
    super(record, offset);
    this.record = record;
  }

  /** @return the attribute type (0x10 standard information, 0x30 file name, 0x80 data, ...) */
  public final
  int getType()
  {
    return getLowInt(0x00);
  }

  public final
  boolean isResident()
  {
    return getUnsignedByte(0x08) == 0;
  }

  /** @return the number of UTF-16 characters of the attribute's name (0: unnamed) */
  public final
  int getNameLength()
  {
    return getUnsignedByte(0x09);
  }

  /** @return the header flags (compressed, encrypted, sparse) */
  public
  int getFlags()
  {
    return getInt(0x0C);
  }

  /** @return the size of the value in bytes */
  public final
  long getDataSize()
  {
    return isResident() ? getLong(0x10) : getLongBig(0x30);
  }

  /**
   * Reads len bytes of the value starting at pos into out at outPos. Bytes past the value's
   * size, and sparse runs, read as zeros.
   */
  public final
  void read(long pos, byte[] out, int outPos, int len)
  {
    long size = getDataSize();
    int avail = (int) Math.max(0, Math.min(len, size - pos));
    java.util.Arrays.fill(out, outPos + avail, outPos + len, (byte) 0);
    if(avail == 0) {
      return;
    }
    if(isResident()) {
      int start = getInt(0x14) + (int) pos;
      for(int i = 0; i < avail; i++) {
        out[outPos + i] = (byte) getUnsignedByte(start + i);
      }
      return;
    }
    int clusterSize = record.volume.recordSize;
    // Walk the data runs: each gives a cluster count and an LCN relative to the previous run
    int runPos = getInt(0x20);
    long vcn = getLongBig(0x10);
    long lcn = 0;
    long end = pos + avail;
    while(pos < end) {
      int header = getUnsignedByte(runPos);
      if(header == 0) {
        // Past the last run: nothing is allocated there
        java.util.Arrays.fill(out, outPos, outPos + (int) (end - pos), (byte) 0);
        return;
      }
      int lengthBytes = header & 0x0F;
      int offsetBytes = header >> 4;
      long count = readRunValue(runPos + 1, lengthBytes, false);
      long delta = readRunValue(runPos + 1 + lengthBytes, offsetBytes, true);
      runPos += 1 + lengthBytes + offsetBytes;
      lcn += delta;
      long runStart = vcn * clusterSize;
      long runEnd = (vcn + count) * clusterSize;
      vcn += count;
      if(pos >= runEnd) {
        continue;
      }
      int n = (int) (Math.min(end, runEnd) - pos);
      if(offsetBytes == 0) {
        // Sparse run
        java.util.Arrays.fill(out, outPos, outPos + n, (byte) 0);
      }
      else {
        readClusters(lcn, pos - runStart, out, outPos, n, clusterSize);
      }
      pos += n;
      outPos += n;
    }
  }

  private
  long readRunValue(int at, int bytes, boolean signed)
  {
    long value = 0;
    for(int i = bytes - 1; i >= 0; i--) {
      value = value << 8 | getUnsignedByte(at + i);
    }
    if(signed && bytes > 0 && bytes < 8 && (getUnsignedByte(at + bytes - 1) & 0x80) != 0) {
      value -= 1L << (bytes * 8);
    }
    return value;
  }

  /** Reads n bytes at byte offset skip of the run starting at cluster lcn. */
  private
  void readClusters(long lcn, long skip, byte[] out, int outPos, int n, int clusterSize)
  {
    long first = lcn + skip / clusterSize;
    int head = (int) (skip % clusterSize);
    // At most 64 clusters per transfer
    byte[] chunk = new byte[Math.min((head + n + clusterSize - 1) / clusterSize, 64) * clusterSize];
    while(n > 0) {
      int clusters = Math.min((head + n + clusterSize - 1) / clusterSize, chunk.length / clusterSize);
      record.volume.readClusters(first, chunk, 0, clusters);
      int copy = Math.min(n, clusters * clusterSize - head);
      System.arraycopy(chunk, head, out, outPos, copy);
      outPos += copy;
      n -= copy;
      first += clusters;
      head = 0;
    }
  }
}
