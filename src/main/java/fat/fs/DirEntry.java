/*
 * Keeps one directory entry set in a 640-byte little-endian buffer of 32-byte slots. A leading
 * slot holds the type byte, slot count, checksum, attributes and three times. A secondary slot at
 * offset 32 holds flags, name length, name hash, first cluster and sizes, and one name slot
 * follows for each 15 characters. Constructors build a set for a new or renamed name, or wrap
 * bytes read from a directory; setters edit fields in place, refresh the checksum and set dirty.
 * flush writes the bytes between position and limit from startOffset on, following the directory's
 * cluster chain when the set runs past a cluster end.
 */
package fat.fs;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import lombok.SneakyThrows;

public final class DirEntry {

    final private int maxSlotCount = 0xFFFF;
    /**
     * Room for 20 slots of 32 bytes; the limit marks how much of it flush writes.
     */
    ByteBuffer buffer;
    /**
     * Set by every change to the set's bytes and cleared only after flush has written them.
     */
    boolean dirty;
    String name;
    FatTimestamp timestamp;
    /**
     * Number of 32-byte slots, as slotsNeeded gives for the current name; the checksum covers
     * exactly these.
     */
    int slotCount;
    /**
     * Volume byte offset of the set's first slot, where writeClusters starts.
     */
    long startOffset;
    /**
     * The node of the directory holding this set, whose chain a set that crosses a cluster end
     * follows.
     */
    FatNode directory;

    public DirEntry(String name, UpcaseTable upcase, DirEntry entry) throws IOException {
        buffer = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).rewind();
        // Copy the whole existing entry set
        System.arraycopy(entry.buffer.array(), 0, buffer.array(), 0, entry.buffer.capacity());
        this.name = name;

        int c = slotsNeeded(name);

        if (c > 20 || name.length() > 255) {
            throw new IOException("File name exceeds limit of 255 characters");
        }

        slotCount = c;
        setName(name, upcase, false);

        ((Buffer) buffer).position(c * 32);
        ((Buffer) buffer).flip();
        // flip left position 0 and limit c * 32, so the checksum covers only the slots of the new
        // name.
        updateChecksum();
        dirty = true;

        // The copy keeps the original time fields in its buffer and refers to the same parsed
        // timestamp.
        timestamp = entry.timestamp;
    }

    @SneakyThrows
    public DirEntry(String name, UpcaseTable upcase, boolean isDirectory) {
        buffer = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).rewind();
        this.name = name;

        int c = slotsNeeded(name);

        if (c > 20 || name.length() > 255) {
            throw new IOException("File name exceeds limit of 255 characters");
        }

        slotCount = c;
        int i = 0;
        // Slot 0 starts with its type byte 0x85, then the count of slots that follow it.
        buffer.put(i++, (byte) 0x85);
        buffer.put(i++, (byte) (c - 1));

        if (isDirectory) {
            // Directory attribute
            buffer.putShort(4, (short) 16);
        }

        // Write timestamp at base offset +8
        int intTime = FatTimestamp.fromMillis(System.currentTimeMillis());

        // The same time goes into all three time fields
        buffer.putInt(8, intTime);
        buffer.putInt(12, intTime);
        buffer.putInt(16, intTime);

        // Set buffer to offset +32 prior to writing
        ((Buffer) buffer).position(32);

        int pos = buffer.position();
        // isSubdirectory reads the attribute just written at offset 4, so this must come after
        // that write; a directory gets 3, which includes bit 2, the bit FatNode.setContiguous sets
        // and clears.
        int flags = isSubdirectory() ? 3 : 1;

        // Prepare secondary entry
        buffer.put(pos, (byte) 0xC0);
        buffer.put(pos + 1, (byte) flags);     // Flags
        // Offset 35 holds the name length and offset 36 the hash; setName rewrites the same two
        // fields.
        buffer.put(pos + 3, (byte) name.length());
        buffer.putShort(pos + 4, (short) FatContext.nameHash(upcase, name));

        // Set buffer to offset +32 prior to writing
        ((Buffer) buffer).position(pos + 32);
        // Position is now 64, where the name slots begin after the two fixed slots.
        writeNameSlots(name);
        ((Buffer) buffer).position(c * 32);
        ((Buffer) buffer).flip();
        // Position 0 and limit c * 32 are what updateChecksum and flush work from.
        updateChecksum();
        dirty = true;
        ((Buffer) buffer).mark();
        ((Buffer) buffer).position(8);
        // mark saved position 0; the timestamp is parsed from offset 8, then reset puts position
        // back at 0 for flush.
        this.timestamp = FatTimestamp.read(buffer);
        ((Buffer) buffer).reset();
    }

    /**
     * Wraps a set read from a directory; the buffer must hold exactly the set's slots, since
     * slotCount is its remaining length divided by 32.
     */
    DirEntry(ByteBuffer buffer, long startOffset) {
        this.buffer = buffer;
        this.startOffset = startOffset;
        ((Buffer) this.buffer).rewind();
        slotCount = buffer.remaining() / 32;
    }

    /**
     * One slot per 15 name characters, rounded up, plus the two fixed slots: a 10-character name
     * needs 3 slots, a 255-character name 19.
     */
    public static int slotsNeeded(String name) {
        return (int) (Math.ceil(((double) name.length()) / 15) + 2);
    }

    /**
     * Writes relative to the current position; each slot is the type byte 0xC1, a zero byte and 15
     * UTF-16 characters, 32 bytes in all, padded with zero characters after the name ends.
     */
    private void writeNameSlots(String name) {
        int length = name.length();

        for (int i = 0, j; i < slotsNeeded(name) - 2; i++) {
            buffer.put((byte) (0x80 | 0x40 | 0x1));
            buffer.put((byte) 0);

            for (j = i * 15; j < (i + 1) * 15; j++) {
                if (j < length) {
                    buffer.putChar(name.charAt(j));
                }
                else {
                    buffer.putChar((char) 0);
                }
            }
        }
    }

    /**
     * Writes position to limit from startOffset, one cluster piece at a time; after the first
     * piece it goes on at the start of the next cluster that parent.nextCluster gives.
     */
    @SneakyThrows
    private void writeClusters(FatNode parent) {
        FatGeometry geometry = parent.context.geometry;
        FatTable fatTable = geometry.table;
        int clusterSize = geometry.clusterSize();
        long dataOffset = startOffset;
        long bytesPerCluster = clusterSize;
        // The table cluster that holds startOffset
        long fileCluster = geometry.clusterAt(dataOffset);
        int bytesToWrite = buffer.remaining();
        int bytesInCluster;

        // Process one cluster at a time
        while (bytesToWrite > 0) {
            // Bytes left before the cluster end: with 4096-byte clusters, dataOffset % 4096 of
            // 4032 and 96 bytes to write, 64 go here and 32 at the start of the next cluster.
            bytesInCluster = (int) (bytesPerCluster - dataOffset % bytesPerCluster);
            bytesInCluster = Math.min(bytesInCluster, bytesToWrite);

            // Set the limit to one cluster only
            ((Buffer) buffer).limit(buffer.position() + bytesInCluster);
            fatTable.write(buffer, dataOffset);

            // Jump to next cluster
            bytesToWrite -= bytesInCluster;

            if (bytesToWrite > 0) {
                fileCluster = parent.nextCluster(fileCluster);
                dataOffset = geometry.clusterOffset(fileCluster);
            }

            // Checked only after a move, so a set that ends in the chain's last cluster is not
            // rejected.
            if (ClusterCheck.isInvalid(fileCluster)) {
                throw new IOException("invalid cluster");
            }
        }
    }

    /**
     * Computes over slots 0 to slotCount - 1 whatever the current limit is, then restores the
     * limit and stores the 16-bit result at offset 2.
     */
    final void updateChecksum() {
        int oldLimit = buffer.limit();
        ((Buffer) buffer).limit(slotCount * 32);
        int checksum = FatContext.checksum(buffer);
        ((Buffer) buffer).limit(oldLimit);
        buffer.putShort(2, (short) checksum);
    }

    public final void setFileSize(long size) {
        buffer.putLong(40, size);

        // Both size fields get the same value
        buffer.putLong(56, size);
        updateChecksum();
        dirty = true;
    }

    /**
     * For a directory both size fields become one cluster, matching the single zeroed cluster
     * createChild gives a new directory.
     */
    public final void setFirstCluster(long cluster, int clusterSize) {
        buffer.putInt(52, (int) cluster);

        if (isSubdirectory()) {
            setFileSize(clusterSize);
        }

        updateChecksum();
        dirty = true;
    }

    /**
     * Does nothing unless dirty; if the write fails, the old limit is restored and dirty stays
     * set, so a later flush writes the same bytes again.
     */
    public final void flush(FatNode parent) {

        if (dirty) {
            int pos = buffer.position();
            int limit = buffer.limit();

            try {
                // The directory recorded by FatNode.findFreeEntry takes precedence over the
                // caller's node, since the set was placed in that directory's chain.
                writeClusters(directory != null ? directory : parent);
                dirty = false;
                // The end marker or released slots past the set are written once only: later
                // sets may take their place
                limit = slotCount * 32;
            } finally {
                ((Buffer) buffer).position(pos);
                ((Buffer) buffer).limit(limit);
            }

        }
    }

    public final long getFileSize() {
        return buffer.getLong(40);
    }

    /**
     * Tests bit 0x10 of the attribute word at offset 4.
     */
    public final boolean isSubdirectory() {
        return (buffer.getShort(4) & 0x10) > 0;
    }

    /**
     * Clears bit 0x80 of the type byte of each 32-byte slot from index 0 up to remaining(),
     * leaving the other bytes; the checksum is not recomputed.
     */
    public final void markSlotsUnused() {

        for (int i = 0; i < buffer.remaining(); i += 0x20) {
            buffer.put(i, (byte) (buffer.get(i) & ~0x80));
        }

        dirty = true;
    }

    /**
     * Updates count, length and hash, rewrites the name slots from offset 64, and keeps the
     * caller's position through mark and reset.
     */
    final void setName(String newName, UpcaseTable upcase, boolean updateChecksum) {
        int oldSlots = slotsNeeded(name);
        int newSlots = slotsNeeded(newName);
        slotCount = newSlots;

        buffer.put(1, (byte) (newSlots - 1))
                .put(35, (byte) newName.length())
                .putShort(36, (short) FatContext.nameHash(upcase, newName));
        ((Buffer) buffer).mark();

        ((Buffer) buffer).position(64);
        writeNameSlots(newName);
        int offset = newSlots * 32;

        // Release the slots the new name no longer uses
        for (; newSlots < oldSlots; newSlots++) {
            // Moving the limit past released slots makes flush write them: an old 40-character
            // name (5 slots) renamed to 10 characters (3 slots) clears slots at 96 and 128 and
            // sets the limit to 160, which flush then trims back to 96.
            buffer.put(offset, (byte) (buffer.get(offset) & ~0x80));
            offset += 32;
        }

        ((Buffer) buffer).limit(offset);
        name = newName;
        ((Buffer) buffer).reset();

        // rename passes true; the constructor passes false and takes the checksum itself once
        // position and limit are set.
        if (updateChecksum) {
            updateChecksum();
        }

        dirty = true;
    }

}
