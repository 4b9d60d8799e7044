/*
 * Ties a directory entry set, or the root when there is none, to its data clusters: first cluster,
 * size, and whether the clusters run contiguously. nextCluster reads the allocation table only for
 * chained nodes; a contiguous node just steps by one. allocateCluster keeps that contiguous form
 * until a new cluster does not follow the tail, and then linkCluster writes the full chain.
 * setSize grows or shrinks the cluster run and updates the size fields, while findFreeEntry and
 * createChild place new sets in a directory and grow it when a set reaches its end. flush writes
 * the entry first, then the table.
 */
package fat.fs;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class FatNode {

    /**
     * Tail cluster of the run, or -1 when lastCluster must find it again.
     */
    private long lastClusterCache = -1;
    final FatContext context;
    private final FatGeometry geometry;
    private final FatTable table;
    final DirEntry entry;
    /**
     * size mirrors the entry's size fields; for the root it is only counted in memory.
     */
    long size, firstCluster;
    boolean contiguous;

    private FatNode(FatContext context, DirEntry entry) {
        this.context = context;
        this.geometry = context.geometry;
        this.table = geometry.table;
        this.entry = entry;

        if (entry != null) {
            // The flags sit at offset 33, the first cluster at 52 and the size at 40 of the entry
            // set.
            this.contiguous = FatFlags.isContiguous(entry.buffer.get(33) & 0xFF);
            this.firstCluster = entry.buffer.getInt(52);
            this.size = entry.getFileSize();
        }
    }

    /**
     * Scans the parent directory from its first cluster for the first unused set that is either
     * its end or large enough, records the offset and directory on the entry, and returns the
     * offset.
     */
    static long findFreeEntry(DirEntry entry, FatNode parent) {
        int clusterSize = parent.context.geometry.clusterSize();
        int slotsNeeded = entry.slotCount;
        long offset = parent.context.geometry.clusterOffset(parent.firstCluster);
        int state;
        FatTable table = parent.context.geometry.table;

        do {
            // Scan state of one entry
            state = table.readByte(offset);

            // Types 129 to 131 take one slot, others keep their slot count in the next byte
            int emptySlots = state > 128 && state < 132 ? 1 : table.readByte(offset + 1) + 1;

            // Stop at an unused set that is the end or large enough
            if ((state & 0x80) == 0 && (state == 0 || emptySlots >= slotsNeeded)) {
                // A clear 0x80 bit counts as unused, and type 0 stops the scan as the directory's
                // end.
                break;
            }

            // Move past the set, following the directory's chain at a cluster end
            FatGeometry g = parent.geometry;
            long cluster = g.clusterAt(offset);
            // Offset inside the current cluster after the skipped set; a value of one cluster size
            // or more moves on through the chain, and an invalid cluster falls back to plain
            // addition.
            long inCluster = offset - g.clusterOffset(cluster) + emptySlots * 32;
            while (inCluster >= clusterSize && !ClusterCheck.isInvalid(cluster)) {
                cluster = parent.nextCluster(cluster);
                inCluster -= clusterSize;
            }
            offset = ClusterCheck.isInvalid(cluster) ? offset + emptySlots * 32 : g.clusterOffset(cluster) + inCluster;
        } while (state != 0);

        entry.startOffset = offset;
        entry.directory = parent;

        // End of the directory reached
        if (state == 0) {
            ((Buffer) entry.buffer).limit(entry.buffer.limit() + 32);
            // The limit grew by one slot, so flush also writes the 32 bytes after the set, the end
            // marker named in flush.
            entry.dirty = true;

            // Do we have to allocate another cluster?
            if ((offset + entry.buffer.remaining()) % clusterSize < entry.buffer.remaining()) {
                // The set plus that slot reaches or crosses a cluster end: with 4096-byte
                // clusters, an offset 4000 bytes into a cluster and 128 bytes, 4128 % 4096 is 32,
                // below 128, so a cluster is added and one cluster is added to the size.
                parent.allocateCluster();

                // Increase the size field
                parent.setSizeField(parent.size + clusterSize);
            }
        }

        return offset;
    }

    /**
     * The root has no entry set, and its size is counted from its chain: a chain of two clusters
     * gives twice the cluster size.
     */
    public static FatNode openRoot(FatContext context) {
        FatGeometry geometry = context.geometry;
        long root = geometry.rootCluster;
        FatNode node = new FatNode(context, null);
        node.firstCluster = root;

        long clusters = 0;
        
        long cluster = root;

        // A new node is not contiguous, so this walk reads the table.
        while (!ClusterCheck.isInvalid(cluster)) {
            cluster = node.nextCluster(cluster);
            clusters++;
        }

        node.size = clusters * geometry.clusterSize();

        return node;
    }

    public static FatNode forEntry(FatContext context, DirEntry entry) {
        return new FatNode(context, entry);
    }

    /**
     * Bit 2 of the flag byte at offset 33 stores the form; the root has no entry to update.
     */
    private void setContiguous(boolean contiguous) {
        this.contiguous = contiguous;

        // Do not set for root dir
        if (entry != null) {
            DirEntry e = entry;
            int value = e.buffer.get(33) & 0xFF;

            e.buffer.put(33, (byte) (contiguous ? (value | 2) : (value & ~2)));
            e.updateChecksum();
            e.dirty = true;
        }
    }

    /**
     * lastCluster is read before the new cluster is cached, so linkCluster links from the old
     * tail.
     */
    private long allocateCluster() {
        long lastCluster = lastCluster();
        long thisCluster = context.freeClusters.allocate();

        if (firstCluster == 0) {
            firstCluster = thisCluster;
            entry.setFirstCluster(thisCluster, geometry.clusterSize());
            // A lone first cluster counts as contiguous, so no table entry is written for it.
            setContiguous(true);
        }
        else {
            // A cluster right after the tail keeps the run contiguous and needs no table write.
            if (!contiguous || (lastCluster + 1) != thisCluster) {
                linkCluster(thisCluster);
            }
        }

        lastClusterCache = thisCluster;
        return thisCluster;
    }

    /**
     * An unchanged value leaves the entry untouched and clean.
     */
    private void setSizeField(long value) {
        // Do not modify root
        if (entry != null && value != size) {
            entry.setFileSize(value);
        }

        size = value;
    }

    /**
     * Returns 0 for a node without clusters; otherwise it returns the cached tail, computing it at
     * most once until setSize clears it.
     */
    private long lastCluster() {

        if (firstCluster == 0) {
            return 0;
        }

        if (lastClusterCache < 0) {
            long thisCluster = firstCluster;
            long nextCluster = thisCluster;

            if (contiguous) {
                // A contiguous file spans size/clusterSize clusters, rounded up; 8192 bytes in
                // 4096-byte clusters ends at firstCluster + 1.
                thisCluster += (entry.getFileSize() + geometry.clusterSize() - 1) / geometry.clusterSize() - 1;
            }
            else {
                // Walks until nextCluster gives an invalid cluster and keeps the cluster before
                // it.
                while (!ClusterCheck.isInvalid(thisCluster)) {
                    nextCluster = thisCluster;
                    thisCluster = nextCluster(thisCluster);
                }

                thisCluster = nextCluster;
            }

            lastClusterCache = thisCluster;
        }

        return lastClusterCache;
    }

    /**
     * Links newCluster after the tail; a contiguous run first gets table entries first to first +
     * 1 and so on up to the tail, and loses its contiguous flag.
     */
    private void linkCluster(long newCluster) {

        long lastCluster = lastCluster();

        // Write the chain for the contiguous clusters
        if (contiguous) {
            for (long i = firstCluster; i < lastCluster; i++) {
                table.setEntry(geometry.fatEntryOffset(i), i + 1);
            }

            setContiguous(false);
        }

        // The new cluster's own entry gets 0xFFFFFFFF, making it the last link.
        table.setEntry(geometry.fatEntryOffset(lastCluster), newCluster);
        table.setEntry(geometry.fatEntryOffset(newCluster), 0xFFFFFFFFL);
    }

    /**
     * Contiguous nodes never read the table, so their entries matter only once linkCluster writes
     * them.
     */
    public final long nextCluster(long thisCluster) {

        ClusterCheck.check(thisCluster);

        if (contiguous) {
            return thisCluster + 1;
        }

        return table.getEntry(geometry.fatEntryOffset(thisCluster));
    }

    /**
     * Builds a set for the name and places it in this directory; a directory child also gets one
     * zero-filled cluster. The child's set is written before this node, whose size findFreeEntry
     * may have grown.
     */
    public final FatNode createChild(String name, boolean isDirectory) {
        DirEntry e = new DirEntry(name, context.upcase, isDirectory);

        int clusterSize = geometry.clusterSize();
        e.startOffset = findFreeEntry(e, this);

        if (isDirectory) {
            long cluster = context.freeClusters.allocate();
            e.setFirstCluster(cluster, clusterSize);

            // A new directory starts with an empty cluster
            ByteBuffer clearBuffer = ByteBuffer.allocate(clusterSize);

            // Fill the buffer with zeroes and write
            table.write((ByteBuffer) ((Buffer) clearBuffer).rewind(), geometry.clusterOffset(cluster));
        }

        e.flush(this);
        flush();

        // Create a FatNode for the new entry
        return new FatNode(context, e);
    }

    public final void flush() {
        if (entry != null) {
            entry.flush(this);
        }

        // The table is flushed after the entry set.
        table.flush();
    }

    public final String getName() {

        if (entry == null) {
            return null;
        }

        return entry.name;
    }

    /**
     * Rounds both sizes up to whole clusters and frees or allocates the difference; a change
     * within the same cluster count only updates the size fields.
     */
    final void setSize(long newSize) throws IOException {

        if (newSize < 0) {
            throw new IOException("Size can't be negative");
        }

        int clusterSize = geometry.clusterSize();
        double csize = clusterSize * 1.0;
        long currentSize = size;
        long currentClusters = (long) Math.ceil(currentSize / csize);
        long neededClusters = (long) Math.ceil(newSize / csize);
        long firstCluster = this.firstCluster;
        long thisCluster = firstCluster;

        if (newSize < currentSize) {
            // Only free clusters when we actually need fewer
            if (neededClusters < currentClusters) {
                // Contiguous files release a range
                if (contiguous) {
                    // Frees the range first + needed to first + current: with 4096-byte clusters,
                    // shrinking 20000 bytes (5 clusters) to 5000 (2) frees the range first + 2 to
                    // first + 5.
                    context.freeClusters.freeRange(firstCluster + neededClusters, firstCluster + currentClusters);
                } else {
                    // The walk stops on the neededClusters-th cluster of the chain, the last one
                    // kept; with neededClusters 0 it stays on the first cluster.
                    for (int i = 1; i < neededClusters; i++) {
                        ClusterCheck.check(thisCluster);
                        thisCluster = nextCluster(thisCluster);
                    }

                    // Cut the chain at the last kept cluster
                    context.freeClusters.free(thisCluster);
                    table.setEntry(geometry.fatEntryOffset(thisCluster), 0xFFFFFFFFL);
                }

                // The old tail is gone; it is recomputed on demand
                lastClusterCache = -1;
            }
        }
        else if (newSize > currentSize) {
            // One allocation per missing cluster: growing 5000 bytes to 9000 in 4096-byte clusters
            // adds one.
            for (int i = (int) (currentClusters); i < neededClusters; i++) {
                allocateCluster();
            }
        }

        setSizeField(newSize);
    }

    @Override
    public final String toString() {
        return getClass().getName() + " [name=" + getName() + ", contiguous=" + contiguous + "]";
    }

}
