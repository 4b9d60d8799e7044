package usb.fs;

import fat.fs.Entry;
import storage.fs.FileNode;

/**
 * A file or directory of a mounted USB partition: an exFAT entry or an NTFS node, with the path
 * of its parent directory inside the volume.
 */
public final class UsbEntry {

    private final Entry entry;
    private final FileNode node;
    private final String parentPath;

    /**
     * @param item an exFAT {@link Entry} or an NTFS {@link FileNode}
     * @param parentPath the path of the parent inside the volume ("/" at the top)
     */
    public UsbEntry(Object item, String parentPath) {
        this.entry = item instanceof Entry ? (Entry) item : null;
        this.node = item instanceof FileNode ? (FileNode) item : null;
        this.parentPath = parentPath;
    }

    /** @return the exFAT entry or the NTFS node */
    public Object getItem() {
        return entry != null ? entry : node;
    }

    public String getParentPath() {
        return parentPath;
    }

    /**
     * @return the name, "" for the root of the volume
     */
    public String getName() {
        // The NTFS root names the volume and has no parent path
        String name = entry != null ? entry.getName() : node.getPath() == null ? null : node.getName();
        return name == null ? "" : name;
    }

    public boolean isDirectory() {
        return entry != null ? entry.isDirectory() : node.isDirectory();
    }

    /**
     * exFAT entries carry no hidden flag apart from the attribute bit they report as read-only.
     */
    public boolean isHidden() {
        return entry == null && !node.isVisible();
    }

    /**
     * NTFS volumes are read only.
     */
    public boolean canWrite() {
        return entry != null && entry.isWritable() && !entry.isReadOnly();
    }

    public long lastModified() {
        return entry != null ? entry.getLastModified() : node.getLastModified();
    }

    public long length() {
        return entry != null ? entry.getSize() : node.getSize();
    }
}
