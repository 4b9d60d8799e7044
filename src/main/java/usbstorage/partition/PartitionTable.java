package usbstorage.partition;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import storage.device.Channel;

/**
 * Finds the partitions of a block device: a GPT (behind a protective MBR entry of type 0xEE), an
 * MBR with its extended partitions, or a volume that starts at block 0 without a table.
 */
public final class PartitionTable {

    private PartitionTable() {
    }

    /**
     * A partition: the range of the device it covers, read and written through the device.
     */
    public static final class Entry implements Channel {

        private final Channel device;
        /** first byte and size in bytes */
        public final long start, length;

        Entry(Channel device, long start, long length) {
            this.device = device;
            this.start = start;
            this.length = length;
        }

        private void check(long offset, ByteBuffer buffer) {
            if (offset < 0 || offset + buffer.remaining() > length) {
                throw new IndexOutOfBoundsException("Access beyond the partition: " + offset);
            }
        }

        @Override
        public void read(long offset, ByteBuffer buffer) {
            check(offset, buffer);
            device.read(start + offset, buffer);
        }

        @Override
        public void write(long offset, ByteBuffer buffer) {
            check(offset, buffer);
            device.write(start + offset, buffer);
        }
    }

    /**
     * @param device the whole device
     * @param size its size in bytes
     * @param blockSize its logical block size, the unit of the tables' addresses
     */
    public static List<Entry> read(Channel device, long size, int blockSize) {
        List<Entry> entries = new ArrayList<Entry>();
        ByteBuffer first = readBlock(device, 0, blockSize);
        String oem = ascii(first, 3, 8);
        if (oem.equals("EXFAT   ") || oem.equals("NTFS    ")) {
            // A volume without a partition table
            entries.add(new Entry(device, 0, size));
            return entries;
        }
        if ((first.getShort(510) & 0xFFFF) != 0xAA55) {
            return entries;
        }
        for (int i = 0; i < 4; i++) {
            if ((first.get(446 + i * 16 + 4) & 0xFF) == 0xEE) {
                readGpt(device, blockSize, entries);
                return entries;
            }
        }
        for (int i = 0; i < 4; i++) {
            int at = 446 + i * 16;
            int type = first.get(at + 4) & 0xFF;
            long lba = first.getInt(at + 8) & 0xFFFFFFFFL;
            long count = first.getInt(at + 12) & 0xFFFFFFFFL;
            if (type == 0 || count == 0) {
                continue;
            }
            if (type == 0x05 || type == 0x0F || type == 0x85) {
                readExtended(device, blockSize, lba, entries);
            } else {
                entries.add(new Entry(device, lba * blockSize, count * blockSize));
            }
        }
        return entries;
    }

    /**
     * Logical partitions: each extended boot record holds one partition, relative to itself, and
     * the link to the next record, relative to the extended partition.
     */
    private static void readExtended(Channel device, int blockSize, long base, List<Entry> entries) {
        long record = base;
        for (int n = 0; n < 128; n++) {
            ByteBuffer ebr = readBlock(device, record, blockSize);
            if ((ebr.getShort(510) & 0xFFFF) != 0xAA55) {
                return;
            }
            long lba = ebr.getInt(446 + 8) & 0xFFFFFFFFL;
            long count = ebr.getInt(446 + 12) & 0xFFFFFFFFL;
            if ((ebr.get(446 + 4) & 0xFF) != 0 && count != 0) {
                entries.add(new Entry(device, (record + lba) * blockSize, count * blockSize));
            }
            long next = ebr.getInt(462 + 8) & 0xFFFFFFFFL;
            if ((ebr.get(462 + 4) & 0xFF) == 0 || next == 0) {
                return;
            }
            record = base + next;
        }
    }

    private static void readGpt(Channel device, int blockSize, List<Entry> entries) {
        ByteBuffer header = readBlock(device, 1, blockSize);
        if (!ascii(header, 0, 8).equals("EFI PART")) {
            return;
        }
        long tableLba = header.getLong(72);
        int count = Math.min(header.getInt(80), 1024);
        int entrySize = header.getInt(84);
        if (entrySize < 128) {
            return;
        }
        ByteBuffer table = ByteBuffer.allocate(count * entrySize).order(ByteOrder.LITTLE_ENDIAN);
        device.read(tableLba * blockSize, table);
        for (int i = 0; i < count; i++) {
            int at = i * entrySize;
            if (table.getLong(at) == 0 && table.getLong(at + 8) == 0) {
                // Unused entry: no type
                continue;
            }
            long firstLba = table.getLong(at + 32);
            long lastLba = table.getLong(at + 40);
            if (lastLba >= firstLba) {
                entries.add(new Entry(device, firstLba * blockSize, (lastLba - firstLba + 1) * blockSize));
            }
        }
    }

    private static ByteBuffer readBlock(Channel device, long lba, int blockSize) {
        ByteBuffer block = ByteBuffer.allocate(Math.max(blockSize, 512)).order(ByteOrder.LITTLE_ENDIAN);
        device.read(lba * blockSize, block);
        return block;
    }

    private static String ascii(ByteBuffer buffer, int at, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (buffer.get(at + i) & 0xFF);
        }
        return new String(chars);
    }
}
