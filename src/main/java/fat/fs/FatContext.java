package fat.fs;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import storage.device.Channel;

/**
 * The state of a mounted exFAT volume: its geometry from the boot sector, and the allocation
 * bitmap, up-case table and label found in the root directory.
 */
final class FatContext {

    final FatGeometry geometry = new FatGeometry();
    final UpcaseTable upcase;
    final ClusterBitmap freeClusters;
    final String label;

    FatContext(Channel channel) throws IOException {
        ByteBuffer boot = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        channel.read(0, boot);
        byte[] oem = new byte[8];
        ((Buffer) boot).position(3);
        boot.get(oem);
        if (!"EXFAT   ".equals(new String(oem, "US-ASCII"))) {
            throw new IOException("Not an exFAT volume");
        }
        FatGeometry g = geometry;
        g.table = new FatTable(channel);
        g.totalSectors = boot.getLong(72);
        g.fatStart = boot.getInt(80) & 0xFFFFFFFFL;
        g.fatSectors = boot.getInt(84) & 0xFFFFFFFFL;
        g.dataStart = boot.getInt(88) & 0xFFFFFFFFL;
        g.totalClusters = boot.getInt(92) & 0xFFFFFFFFL;
        g.rootCluster = boot.getInt(96) & 0xFFFFFFFFL;
        g.bytesPerSectorShift = boot.get(108);
        g.sectorsPerClusterShift = boot.get(109);
        g.fatCount = boot.get(110);
        g.driveNumber = boot.get(111);
        g.volumeSize = g.totalSectors << g.bytesPerSectorShift;
        if (g.bytesPerSectorShift < 9 || g.bytesPerSectorShift > 12 || g.sectorsPerClusterShift > 25 - g.bytesPerSectorShift) {
            throw new IOException("Invalid exFAT geometry");
        }

        // The root directory holds the bitmap (0x81), the up-case table (0x82) and the label (0x83)
        ByteBuffer root = readChain(g.rootCluster, -1);
        ByteBuffer bitmap = null;
        ByteBuffer upcaseData = null;
        List<Long> bitmapClusters = null;
        String volumeLabel = "";
        for (int pos = 0; pos + 32 <= root.limit(); pos += 32) {
            int type = root.get(pos) & 0xFF;
            if (type == 0) {
                break;
            }
            long first = root.getInt(pos + 20) & 0xFFFFFFFFL;
            long length = root.getLong(pos + 24);
            if (type == 0x81 && bitmap == null) {
                bitmapClusters = new ArrayList<Long>();
                bitmap = readChain(first, length, bitmapClusters);
            } else if (type == 0x82) {
                upcaseData = readChain(first, length);
            } else if (type == 0x83) {
                char[] chars = new char[Math.min(root.get(pos + 1) & 0xFF, 11)];
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = root.getChar(pos + 2 + i * 2);
                }
                volumeLabel = new String(chars);
            }
        }
        if (bitmap == null || upcaseData == null) {
            throw new IOException("exFAT root directory lacks bitmap or up-case table");
        }
        upcase = new UpcaseTable(upcaseData);
        freeClusters = new ClusterBitmap(bitmap, bitmapClusters);
        label = volumeLabel;
    }

    private ByteBuffer readChain(long cluster, long length) {
        return readChain(cluster, length, new ArrayList<Long>());
    }

    /**
     * Reads the clusters of a FAT chain; length -1 reads to the end of the chain.
     */
    private ByteBuffer readChain(long cluster, long length, List<Long> clusters) {
        int clusterSize = geometry.clusterSize();
        long remaining = length;
        while (!ClusterCheck.isInvalid(cluster) && remaining != 0 && clusters.size() <= geometry.totalClusters) {
            clusters.add(cluster);
            remaining = length < 0 ? -1 : Math.max(0, remaining - clusterSize);
            cluster = geometry.table.getEntry(geometry.fatEntryOffset(cluster));
        }
        ByteBuffer data = ByteBuffer.allocate(clusters.size() * clusterSize).order(ByteOrder.LITTLE_ENDIAN);
        for (long c : clusters) {
            ((Buffer) data).limit(data.position() + clusterSize);
            geometry.readCluster(data, c);
        }
        ((Buffer) data).clear();
        if (length >= 0 && length < data.capacity()) {
            ((Buffer) data).limit((int) length);
        }
        return data;
    }

    /**
     * The 16-bit hash of the up-cased name, over its UTF-16 units low byte first.
     */
    static int nameHash(UpcaseTable upcase, String name) {
        int hash = 0;
        for (int i = 0; i < name.length(); i++) {
            char c = upcase.toUpper(name.charAt(i));
            hash = ((hash & 1) != 0 ? 0x8000 : 0) + (hash >>> 1) + (c & 0xFF) & 0xFFFF;
            hash = ((hash & 1) != 0 ? 0x8000 : 0) + (hash >>> 1) + (c >>> 8) & 0xFFFF;
        }
        return hash;
    }

    /**
     * The 16-bit checksum of an entry set, over the bytes up to the buffer's limit except the
     * checksum field itself (bytes 2 and 3).
     */
    static int checksum(ByteBuffer buffer) {
        int sum = 0;
        for (int i = 0; i < buffer.limit(); i++) {
            if (i == 2 || i == 3) {
                continue;
            }
            sum = ((sum & 1) != 0 ? 0x8000 : 0) + (sum >>> 1) + (buffer.get(i) & 0xFF) & 0xFFFF;
        }
        return sum;
    }

    /**
     * The allocation bitmap: bit n marks cluster n + 2 as in use. Changes are written to the
     * bitmap's clusters at once.
     */
    final class ClusterBitmap {

        private final ByteBuffer bits;
        private final List<Long> clusters;
        private long hint;

        ClusterBitmap(ByteBuffer bits, List<Long> clusters) {
            this.bits = bits;
            this.clusters = clusters;
        }

        private boolean isSet(long cluster) {
            long n = cluster - 2;
            return (bits.get((int) (n >> 3)) & (1 << (n & 7))) != 0;
        }

        private void set(long cluster, boolean used) {
            long n = cluster - 2;
            int index = (int) (n >> 3);
            int value = bits.get(index) & 0xFF;
            value = used ? value | (1 << (n & 7)) : value & ~(1 << (n & 7));
            bits.put(index, (byte) value);
            // Write the changed byte back
            int clusterSize = geometry.clusterSize();
            ByteBuffer one = ByteBuffer.wrap(new byte[]{(byte) value});
            geometry.table.write(one, geometry.clusterOffset(clusters.get(index / clusterSize)) + index % clusterSize);
        }

        /**
         * @return a free cluster, now marked as in use
         */
        long allocate() {
            long count = geometry.totalClusters;
            for (long i = 0; i < count; i++) {
                long cluster = 2 + (hint + i) % count;
                if (!isSet(cluster)) {
                    set(cluster, true);
                    hint = cluster - 1;
                    return cluster;
                }
            }
            throw new IllegalStateException("No free cluster left");
        }

        /**
         * Frees the clusters that follow the given one in its FAT chain.
         */
        void free(long lastKept) {
            long cluster = geometry.table.getEntry(geometry.fatEntryOffset(lastKept));
            while (!ClusterCheck.isInvalid(cluster)) {
                long next = geometry.table.getEntry(geometry.fatEntryOffset(cluster));
                set(cluster, false);
                geometry.table.setEntry(geometry.fatEntryOffset(cluster), 0);
                cluster = next;
            }
        }

        /**
         * Frees the clusters from first up to (not including) end.
         */
        void freeRange(long first, long end) {
            for (long c = first; c < end; c++) {
                set(c, false);
            }
        }

        /**
         * @return the number of clusters in use
         */
        long countUsed() {
            long used = 0;
            for (long c = 2; c < geometry.totalClusters + 2; c++) {
                if (isSet(c)) {
                    used++;
                }
            }
            return used;
        }
    }
}
