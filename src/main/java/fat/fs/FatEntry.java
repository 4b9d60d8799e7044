/*
 * Implements the shared entry operations over a FatNode, which owns the directory entry set and
 * the cluster data, and over a FatDirectory parent that lists this entry. rename, moveTo and
 * delete run under FsLock.LOCK. Each rewrites or releases the entry set, writes it through the
 * node's flush and updates the parent's list where the entry moves or goes. read and write only
 * throw here; FatFile overrides them.
 */
package fat.fs;

import fat.fs.Entry;
import fat.fs.common.FsLock;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import lombok.SneakyThrows;

class FatEntry implements Entry {

    protected final FatVolume volume;
    /**
     * Replaced when rename or moveTo places the set anew; a node without an entry set is the root.
     */
    protected FatNode node;
    private FatDirectory parent;
    String name;

    FatEntry(FatVolume volume, FatNode node, FatDirectory parent, String name) {
        this.volume = volume;
        this.node = node;
        this.parent = parent;
        this.name = name;
    }

    /**
     * Wraps the same node in a new FatFile and fails for a directory.
     */
    public final Entry createFile(FatDirectory parent, String name) {
        if (isDirectory()) {
            throw new UnsupportedOperationException("Not a file!");
        }

        return new FatFile(volume, node, parent, name);
    }

    /**
     * An unchanged size skips node.setSize and so leaves the entry set clean.
     */
    public final void setSize(long size) throws IOException {
        if (getSize() == size) {
            return;
        }

        node.setSize(size);
    }

    @Override
    public void read(long pos, ByteBuffer buffer) throws IOException {
        throw new IOException();
    }

    @Override
    public final void rename(String newName) throws IOException {

        synchronized (FsLock.LOCK) {

            DirEntry entry = node.entry;

            if (entry == null) {
                throw new IOException("EntrySet null!");
            }

            // A name that fits in the current slots is rewritten in place, and setName releases
            // any slots left over.
            if (DirEntry.slotsNeeded(newName) <= entry.slotCount) {
                entry.setName(newName, node.context.upcase, true);
            } else {
                FatNode newNode = parent.getNode();
                // A longer name needs a new place: the set is copied with the new name, and
                // findFreeEntry finds room in the parent directory and ties the copy to it.
                DirEntry newEntry = new DirEntry(newName, node.context.upcase, entry);

                FatNode.findFreeEntry(newEntry, newNode);

                // The old slots are released before the old node's flush, so that flush writes
                // them as unused.
                entry.markSlotsUnused();

                node.flush();
                // A fresh node is built around the copy, and the flush below writes the new set.
                node = FatNode.forEntry(node.context, newEntry);
            }

            node.flush();
            name = newName;
        }
    }

    @Override
    public final void moveTo(Entry target) throws IOException {

        synchronized (FsLock.LOCK) {

            // For any non-root entry getPath gives the node's name, so the moved set keeps its
            // name.
            String s = getPath();

            DirEntry entry = node.entry;

            if (entry == null) {
                throw new IOException("You can't modify root directory");
            }
    
            FatNode newNode = ((FatDirectory)target).getNode();
            DirEntry newEntry = new DirEntry(s, node.context.upcase, entry);
    
            FatNode.findFreeEntry(newEntry, newNode);
    
            // Same order as rename: the old set is released and written, the new one is built and
            // written, and then the entry moves from one parent's list to the other.
            entry.markSlotsUnused();
    
            node.flush();

            parent.removeEntry(this);
            node = FatNode.forEntry(node.context, newEntry);
            node.flush();

            parent = (FatDirectory) target;
            parent.addEntry(this);
            
        }
    }

    @Override
    public boolean isDirectory() {
        FatNode n = node;
        // Only the root node has no entry set.
        return n.entry == null || n.entry.isSubdirectory();
    }

    @Override
    public final String getPath() {

        // Only the root has no parent; it takes the volume's path.
        if (parent == null) {
            return volume.getPath();
        }

        return node.getName();
    }

    final FatDirectory createDirectory(FatDirectory parent, String name) {
        if (!isDirectory()) {
            throw new UnsupportedOperationException("Not a directory!");
        }

        return new FatDirectory(volume, node, parent, name);
    }

    @Override
    public Entry getChild(String name) {
        return null;
    }

    @Override
    public void write(long pos, ByteBuffer buffer) throws IOException {
        throw new IOException();
    }

    @Override
    public final long getLastModified() {
        DirEntry entry = node.entry;
        // Returns the millisecond time of the parsed timestamp, or 0 when there is no entry set,
        // timestamp or date.
        FatTimestamp timestamp = entry == null ? null : node.entry.timestamp;

        if (timestamp != null) {

            Date date = timestamp.date;

            if (date != null) {
                date = (Date) date.clone();
            }

            if (date != null) {
                return date.getTime();
            }
        }

        return 0;
    }

    @Override
    public Entry findChild(String name) {
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public List<Entry> listFiles() {
        return null;
    }

    @Override
    public long getSize() {
        return node.size;
    }

    @Override
    public final void flush() {
        node.flush();
    }

    @Override
    @SneakyThrows
    public final void delete() {

        synchronized (FsLock.LOCK) {
            // Pending changes are written and the entry leaves its parent's list before its set is
            // released.
            node.flush();
            parent.removeEntry(this);

            FatNode n = node;
            DirEntry entry = n.entry;

            if (entry == null) {
                throw new IOException("You can't delete root directory");
            }

            // For a contiguous file, setSize(0) frees its whole cluster range.
            n.setSize(0);
            // setSize(0) keeps a chained file's first cluster; a deleted file frees it too
            if (!n.contiguous && n.firstCluster != 0) {
                n.context.freeClusters.freeRange(n.firstCluster, n.firstCluster + 1);
            }
            // Releases the slots, and the flush below writes them as unused.
            entry.markSlotsUnused();
            n.flush();
        }

    }

    @Override
    public final boolean isReadOnly() {
        // The lowest bit of the attribute byte at offset 4 marks the entry read-only.
        return (node.entry.buffer.get(4) & 1) > 0;
    }

    @Override
    public final boolean isWritable() {
        // Always true, whatever isReadOnly reports.
        return true;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final int getClusterSize() {
        // Same volume cluster size for every entry.
        return node.context.geometry.clusterSize();
    }

    public FatNode getNode() {
        return node;
    }

    @Override
    public String toString() {
        return FatEntry.class.getName() + " [node=" + node + ", parent=" + parent + "]";
    }

}
