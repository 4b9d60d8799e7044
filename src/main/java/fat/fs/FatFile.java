/*
 * Adds byte-level reads and writes to FatEntry by mapping a file position to a cluster and an
 * offset within it. Both run under FsLock.LOCK, walk to the starting cluster with
 * FatNode.nextCluster, and then move data one cluster piece at a time. A write first grows the
 * file through setSize so that the clusters it reaches exist. It then stamps a time field in the
 * entry set, which reaches the disk on the next flush.
 */
package fat.fs;

import fat.fs.common.FsLock;
import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class FatFile extends FatEntry {

    FatFile(FatVolume volume, FatNode node, FatDirectory parent, String name) {
        super(volume, node, parent, name);
    }

    @Override
    public final boolean isDirectory() {
        return false;
    }

    /**
     * Fills the buffer's remaining bytes starting at pos; an empty buffer does nothing, and a read
     * ending past the file size throws EOFException.
     */
    @Override
    public final void read(long pos, ByteBuffer buffer) throws IOException {

        synchronized (FsLock.LOCK) {

            int bytesAvailable = buffer.remaining();

            if (bytesAvailable == 0) {
                return;
            }

            if (pos + bytesAvailable > getSize()) {
                throw new EOFException();
            }

            final FatNode n = node;
            final int clusterSize = n.context.geometry.clusterSize();
            long cluster = n.firstCluster;
            int bytesRemaining = buffer.remaining();
            // With 4096-byte clusters, pos 5000 and 10000 bytes, the read skips one cluster and
            // starts 904 bytes in; the head copies 3192 bytes, then the loop reads 4096 and 2712.
            long clusterOffset = pos / clusterSize;
            long offsetInCluster = pos % clusterSize;

            // Skip the entire clusters, if the offset skips any.
            for (int i = 0; i < clusterOffset; i++) {
                cluster = n.nextCluster(cluster);

                if (ClusterCheck.isInvalid(cluster)) {
                    throw new IOException("invalid cluster");
                }
            }

            //
            // Take care of the head before a cluster boundary
            //
            if (offsetInCluster != 0) {
                // readCluster reads from the start of a cluster, so a read that begins inside one
                // goes through this whole-cluster scratch buffer.
                ByteBuffer head = ByteBuffer.allocate(clusterSize);

                n.context.geometry.readCluster(head, cluster);
                int start = (int) offsetInCluster;
                int clusterRemain = clusterSize - start;
                int l = Math.min(bytesRemaining, clusterRemain);

                buffer.put(head.array(), start, l);

                bytesRemaining -= l;
                cluster = n.nextCluster(cluster);

                // The chain may end right after the last cluster needed, so an invalid next
                // cluster fails only while bytes remain.
                if (bytesRemaining != 0 && ClusterCheck.isInvalid(cluster)) {
                    throw new IOException("invalid cluster");
                }
            }

            while (bytesRemaining > 0) {
                // The limit stops readCluster at the bytes still wanted; the pieces add up to the
                // original remaining count, so the limit ends where it began.
                int l = Math.min(clusterSize, bytesRemaining);

                ((Buffer) buffer).limit(buffer.position() + l);
                n.context.geometry.readCluster(buffer, cluster);
                bytesRemaining -= l;
                cluster = n.nextCluster(cluster);

                if (bytesRemaining != 0 && ClusterCheck.isInvalid(cluster)) {
                    throw new IOException("invalid cluster");
                }
            }    
        }
    }

    /**
     * Writes the buffer's remaining bytes at pos and grows the file when they end past its size;
     * the buffer's limit is moved piece by piece.
     */
    @Override
    public final void write(long pos, ByteBuffer buffer) throws IOException {
        
        synchronized (FsLock.LOCK) {

            int length = buffer.remaining();

            if (length ==  0) {
                return;
            }

            long end = pos + length;

            if (end > getSize()) {
                // Growing first allocates the clusters that the chain walk below must reach.
                setSize(end);
            }

            FatTable fatTable = node.context.geometry.table;
            long bytesPerCluster = node.context.geometry.clusterSize();
            long absoluteCluster = pos / bytesPerCluster;
            long offsetInCluster = pos;
            long fileCluster;

            if (node.contiguous) {
                // A contiguous file needs no table lookups: the cluster index is added to the
                // first cluster.
                fileCluster = node.firstCluster + absoluteCluster;
            } else {
                fileCluster = node.firstCluster;

                // Skip the entire clusters, if the offset skips any.
                for (int i = 0; i < absoluteCluster; i++) {
                    fileCluster = node.nextCluster(fileCluster);
                }
                ClusterCheck.check(fileCluster);
            }


            //
            // Fill the current cluster
            //
            int bytesToWrite = buffer.remaining();
            // Only the remainder of offsetInCluster counts: with 4096-byte clusters and pos 6000,
            // writing starts 1904 bytes into the file's second cluster.
            long dataOffset = node.context.geometry.clusterOffset(fileCluster) + offsetInCluster % bytesPerCluster;
            int bytesInCluster;

            // Process one cluster at a time
            while (bytesToWrite > 0) {
                // Continuing with 3000 bytes: 2192 fill the rest of that cluster and 808 go to the
                // start of the next.
                bytesInCluster = (int) (bytesPerCluster - offsetInCluster % bytesPerCluster);
                bytesInCluster = Math.min(bytesInCluster, bytesToWrite);

                // Set the limit to one cluster only
                ((Buffer) buffer).limit(buffer.position() + bytesInCluster);
                fatTable.write(buffer, dataOffset);

                //
                // Jump to next cluster
                //
                bytesToWrite -= bytesInCluster;

                if (bytesToWrite > 0) {
                    fileCluster = node.nextCluster(fileCluster);
                    dataOffset = node.context.geometry.clusterOffset(fileCluster);
                    // Following clusters are written from their start
                    offsetInCluster = 0;

                    if (ClusterCheck.isInvalid(fileCluster)) {
                        throw new IOException("Cluster is invalid!");
                    }
                }
            }

            //
            // Update timestamp
            //
            FatNode n = node;
            long value = System.currentTimeMillis();
            DirEntry entry = n.entry;

            // The root has no entry set to stamp.
            if (entry == null) {
                throw new IOException("You can't modify root directory");
            }

            // The second of the three time fields set at creation gets the new time; checksum and
            // dirty make the next flush write the set.
            entry.buffer.putInt(12, FatTimestamp.fromMillis(value));
            entry.updateChecksum();
            entry.dirty = true;
        }
    }
}
