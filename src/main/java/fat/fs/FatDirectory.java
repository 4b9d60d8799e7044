package fat.fs;

import fat.fs.common.FsLock;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A directory: its entry sets are read from its clusters on first use and kept in a list that
 * create, delete, rename and move keep up to date.
 */
public final class FatDirectory extends FatEntry {

    private List<Entry> entries;

    FatDirectory(FatVolume volume, FatNode node, FatDirectory parent, String name) {
        super(volume, node, parent, name);
    }

    @Override
    public final boolean isDirectory() {
        return true;
    }

    /**
     * Reads the in-use file entry sets (0x85, followed by a stream extension and name slots).
     */
    private void load() {
        if (entries != null) {
            return;
        }
        FatNode n = node;
        FatGeometry geometry = n.context.geometry;
        int clusterSize = geometry.clusterSize();
        List<Long> clusters = new ArrayList<Long>();
        long cluster = n.firstCluster;
        long count = (n.size + clusterSize - 1) / clusterSize;
        while (!ClusterCheck.isInvalid(cluster) && clusters.size() < count) {
            clusters.add(cluster);
            cluster = clusters.size() < count ? n.nextCluster(cluster) : cluster;
        }
        ByteBuffer data = ByteBuffer.allocate(clusters.size() * clusterSize).order(ByteOrder.LITTLE_ENDIAN);
        for (long c : clusters) {
            ((Buffer) data).limit(data.position() + clusterSize);
            geometry.readCluster(data, c);
        }

        List<Entry> list = new ArrayList<Entry>();
        int length = data.capacity();
        for (int pos = 0; pos + 32 <= length; pos += 32) {
            int type = data.get(pos) & 0xFF;
            if (type == 0) {
                break;
            }
            int setLength = ((data.get(pos + 1) & 0xFF) + 1) * 32;
            if (type != 0x85 || setLength < 96 || setLength > 640 || pos + setLength > length
                    || (data.get(pos + 32) & 0xFF) != 0xC0) {
                continue;
            }
            ByteBuffer set = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN);
            System.arraycopy(data.array(), pos, set.array(), 0, setLength);
            ((Buffer) set).limit(setLength);
            long offset = geometry.clusterOffset(clusters.get(pos / clusterSize)) + pos % clusterSize;
            DirEntry dirEntry = new DirEntry(set, offset);
            dirEntry.directory = n;

            char[] name = new char[Math.min(set.get(35) & 0xFF, (setLength - 64) / 32 * 15)];
            for (int i = 0; i < name.length; i++) {
                name[i] = set.getChar(64 + (i / 15) * 32 + 2 + (i % 15) * 2);
            }
            dirEntry.name = new String(name);
            ((Buffer) set).position(8);
            dirEntry.timestamp = FatTimestamp.read(set);
            ((Buffer) set).rewind();

            FatEntry entry = new FatEntry(volume, FatNode.forEntry(n.context, dirEntry), this, dirEntry.name);
            list.add(dirEntry.isSubdirectory() ? entry.createDirectory(this, dirEntry.name)
                    : entry.createFile(this, dirEntry.name));
            pos += setLength - 32;
        }
        entries = list;
    }

    @Override
    public final List<Entry> listFiles() {
        synchronized (FsLock.LOCK) {
            load();
            return new ArrayList<Entry>(entries);
        }
    }

    @Override
    public final Entry findChild(String name) {
        UpcaseTable upcase = node.context.upcase;
        for (Entry e : listFiles()) {
            if (upcase.equalsIgnoreCase(e.getName(), name)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public final Entry getChild(String name) {
        return findChild(name);
    }

    final void addEntry(FatEntry entry) {
        if (entries != null) {
            entries.add(entry);
        }
    }

    final void removeEntry(FatEntry entry) {
        if (entries != null) {
            entries.remove(entry);
        }
    }

    /**
     * @return a new empty file of that name in this directory
     */
    public final Entry createFile(String name) throws IOException {
        return (Entry) createChild(name, false);
    }

    /**
     * @return a new empty directory of that name in this directory
     */
    public final FatDirectory createDirectory(String name) throws IOException {
        return (FatDirectory) createChild(name, true);
    }

    private FatEntry createChild(String name, boolean isDirectory) throws IOException {
        synchronized (FsLock.LOCK) {
            if (findChild(name) != null) {
                throw new IOException("Item already exists: " + name);
            }
            FatNode child = node.createChild(name, isDirectory);
            FatEntry entry = isDirectory ? new FatDirectory(volume, child, this, name) : new FatFile(volume, child, this, name);
            addEntry(entry);
            return entry;
        }
    }
}
