package storage.device;

import java.nio.ByteBuffer;

/**
 * Byte-addressed access to a block device or a part of it. A failing transfer throws.
 */
public interface Channel
{
  /** Fills buffer's remaining bytes with the bytes at offset; the position ends at the limit. */
  void read(long offset, ByteBuffer buffer);

  /** Writes buffer's remaining bytes at offset; the position ends at the limit. */
  void write(long offset, ByteBuffer buffer);
}
