package storage.fs.ntfs.util;

import java.nio.ByteBuffer;

/** Helpers for ByteBuffers. */
public final
class ByteBuffers
{
  private
  ByteBuffers()
  {
  }

  /**
   * A byte array of the size of a buffer's remaining bytes, with the buffer's position and limit,
   * so the array can be filled and then put back into the buffer.
   */
  public static final
  class ArrayWrapper
  {
    public final ByteBuffer buffer;
    public final byte[] data;
    public final int position;
    public final int limit;

    public
    ArrayWrapper(ByteBuffer buffer)
    {
      this.buffer = buffer;
      this.position = buffer.position();
      this.limit = buffer.limit();
      this.data = new byte[limit - position];
    }
  }
}
