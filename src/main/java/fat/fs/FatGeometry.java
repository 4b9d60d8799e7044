/*
 * Holds the volume layout with sector and cluster sizes as power-of-two shifts, and converts
 * between cluster numbers, data-area byte offsets and table entry offsets.
 */
package fat.fs;

import java.nio.ByteBuffer;

public final class FatGeometry {

    FatTable table;
    long volumeSize, totalSectors, fatStart, fatSectors, dataStart, totalClusters;
    long rootCluster;
    int mediaType;
    byte fatType;
    byte driveNumber;
    short reservedSectors;
    byte bytesPerSectorShift;
    byte sectorsPerClusterShift;
    byte fatCount;

    private long clusterSector(long cluster) {
        ClusterCheck.check(cluster);
        // Data clusters are numbered from 2: with dataStart 2048 and 8 sectors per cluster,
        // cluster 5 starts at sector 2072.
        return dataStart + ((cluster - 2) << sectorsPerClusterShift);
    }

    public final int clusterSize() {
        return (1 << bytesPerSectorShift) << sectorsPerClusterShift;
    }

    public final long clusterOffset(long cluster) {
        return clusterSector(cluster) << bytesPerSectorShift;
    }

    /**
     * The cluster that holds a byte offset of the data area.
     */
    public final long clusterAt(long offset) {
        // Inverse of clusterOffset: with 512-byte sectors, byte 1060864 is sector 2072 and so
        // cluster 5.
        return (((offset >> bytesPerSectorShift) - dataStart) >> sectorsPerClusterShift) + 2;
    }

    public final void readCluster(ByteBuffer buffer, long cluster) {
        table.read(buffer, clusterOffset(cluster));
    }

    public final long fatEntryOffset(long cluster) {
        // Table entries are 4 bytes each, counted from the first table sector.
        return (fatStart << bytesPerSectorShift) + cluster * 4;
    }
}
