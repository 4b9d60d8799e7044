package fat.fs;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import storage.device.Channel;

/**
 * Byte access to the volume for the table and the directories: table entries (4 bytes, little
 * endian) and directory bytes are read through a cached block; writes go straight to the device
 * and update the cached copy.
 */
final class FatTable {

    private static final int BLOCK = 4096;

    private final Channel channel;
    private final ByteBuffer block = ByteBuffer.allocate(BLOCK).order(ByteOrder.LITTLE_ENDIAN);
    private long blockOffset = -1;

    FatTable(Channel channel) {
        this.channel = channel;
    }

    private void load(long offset) {
        long start = offset - offset % BLOCK;
        if (start != blockOffset) {
            blockOffset = -1;
            ((Buffer) block).clear();
            channel.read(start, block);
            blockOffset = start;
        }
    }

    final void read(ByteBuffer buffer, long offset) {
        channel.read(offset, buffer);
    }

    final void write(ByteBuffer buffer, long offset) {
        int pos = buffer.position();
        int length = buffer.remaining();
        channel.write(offset, buffer);
        // Keep the cached block in step with what was written
        if (blockOffset >= 0 && offset < blockOffset + BLOCK && offset + length > blockOffset) {
            for (int i = 0; i < length; i++) {
                long at = offset + i - blockOffset;
                if (at >= 0 && at < BLOCK) {
                    block.put((int) at, buffer.get(pos + i));
                }
            }
        }
    }

    final int readByte(long offset) {
        load(offset);
        return block.get((int) (offset - blockOffset)) & 0xFF;
    }

    final long getEntry(long offset) {
        load(offset);
        return block.getInt((int) (offset - blockOffset)) & 0xFFFFFFFFL;
    }

    final void setEntry(long offset, long value) {
        ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, (int) value);
        write(b, offset);
    }

    /**
     * Writes go straight to the device, so nothing is pending here.
     */
    final void flush() {
    }
}
