package usb;

import errors.DecodeException;
import fat.fs.Entry;
import fat.fs.FatDirectory;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import lombok.SneakyThrows;
import storage.fs.FileNode;
import storage.fs.ntfs.util.UnsupportedOperation;
import usb.fs.UsbEntry;
import usbstorage.partition.Partition;

/**
 * The file operations on the mounted USB partitions. A partition is named by its usb:// root
 * (the device key); paths may be given whole (usb://root/dir/name) or inside the volume
 * (/dir/name). exFAT volumes are read and written, NTFS volumes only read.
 */
public final class UsbStorage {

    private static final Map<String, Partition> partitions = new ConcurrentHashMap<String, Partition>();

    private UsbStorage() {
    }

    public static void register(Partition partition) {
        partitions.put(partition.path, partition);
    }

    /**
     * @return the roots of the mounted partitions of a USB device
     */
    public static List<String> getPaths(int deviceId) {
        List<String> paths = new ArrayList<String>();
        for (Partition p : partitions.values()) {
            if (p.device.device.getDeviceId() == deviceId) {
                paths.add(p.path);
            }
        }
        return paths;
    }

    private static Partition partition(String device) throws DecodeException {
        Partition p = partitions.get(device);
        if (p == null) {
            throw new DecodeException("USB storage not mounted: " + device);
        }
        return p;
    }

    /**
     * @return the path inside the volume, "/" for its root
     */
    private static String volumePath(String device, String path) {
        if (path.startsWith(device)) {
            path = path.substring(device.length());
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.startsWith("/") ? (path.length() == 0 ? "/" : path) : "/" + path;
    }

    /**
     * @return the entry at path, or null if there is none
     */
    private static UsbEntry resolve(String device, String path) throws IOException {
        Partition p = partition(device);
        UsbEntry current = new UsbEntry(p.fileSystem.getRoot(), "/");
        String parent = "/";
        for (String name : volumePath(device, path).split("/")) {
            if (name.length() == 0) {
                continue;
            }
            if (!current.isDirectory()) {
                return null;
            }
            Object child = findChild(current.getItem(), name);
            if (child == null) {
                return null;
            }
            current = new UsbEntry(child, parent);
            parent = parent.endsWith("/") ? parent + name : parent + "/" + name;
        }
        return current;
    }

    private static Object findChild(Object dir, String name) {
        if (dir instanceof Entry) {
            return ((Entry) dir).findChild(name);
        }
        for (FileNode child : ((FileNode) dir).list()) {
            if (name.equalsIgnoreCase(child.getName())) {
                return child;
            }
        }
        return null;
    }

    private static String childPath(UsbEntry dir) {
        String parent = dir.getParentPath();
        if (dir.getName().length() == 0) {
            return "/";
        }
        return parent.endsWith("/") ? parent + dir.getName() : parent + "/" + dir.getName();
    }

    /**
     * @throws DecodeException if the path is no directory
     */
    public static List<UsbEntry> listEntries(String device, String path) throws IOException {
        UsbEntry dir = resolve(device, path);
        if (dir == null || !dir.isDirectory()) {
            throw new DecodeException("No such directory: " + path);
        }
        String inner = childPath(dir);
        List<UsbEntry> entries = new ArrayList<UsbEntry>();
        Object item = dir.getItem();
        if (item instanceof Entry) {
            for (Entry e : ((Entry) item).listFiles()) {
                entries.add(new UsbEntry(e, inner));
            }
        } else {
            for (FileNode n : ((FileNode) item).list()) {
                entries.add(new UsbEntry(n, inner));
            }
        }
        return entries;
    }

    /**
     * @return the entry, or null if there is none
     */
    @SneakyThrows
    public static UsbEntry getEntry(String device, String path) {
        return resolve(device, path);
    }

    /**
     * @return the entry, or null if there is none
     */
    public static UsbEntry getChildEntry(String device, String parentPath, String name) throws IOException {
        return resolve(device, volumePath(device, parentPath) + "/" + name);
    }

    private static UsbEntry existing(String device, String path) throws IOException {
        UsbEntry e = resolve(device, path);
        if (e == null) {
            throw new DecodeException("Not found: " + path);
        }
        return e;
    }

    public static void createDirectory(String device, String parentPath, String name) throws IOException {
        Object dir = existing(device, parentPath).getItem();
        if (dir instanceof FatDirectory) {
            ((FatDirectory) dir).createDirectory(name);
        } else if (dir instanceof FileNode) {
            ((FileNode) dir).makeDirectory(name);
        } else {
            throw new DecodeException("Not a directory: " + parentPath);
        }
    }

    public static void rename(String device, String path, String newName) throws IOException {
        Object item = existing(device, path).getItem();
        if (!(item instanceof Entry)) {
            throw new UnsupportedOperation();
        }
        ((Entry) item).rename(newName);
    }

    /**
     * Moves the entry into the directory at targetPath, keeping its name (exFAT only).
     */
    public static void move(String device, String path, String targetPath) throws IOException {
        Object item = existing(device, path).getItem();
        Object target = existing(device, targetPath).getItem();
        if (!(item instanceof Entry) || !(target instanceof Entry)) {
            throw new UnsupportedOperation();
        }
        ((Entry) item).moveTo((Entry) target);
    }

    /**
     * Deletes a file or an empty directory.
     */
    @SneakyThrows
    public static void delete(String device, String path) {
        Object item = existing(device, path).getItem();
        if (item instanceof Entry) {
            ((Entry) item).delete();
        } else {
            ((FileNode) item).removeChild();
        }
    }

    public static InputStream openInputStream(String device, String path) throws IOException {
        UsbEntry e = existing(device, path);
        if (e.isDirectory()) {
            throw new IOException("Is a directory: " + path);
        }
        return new ItemInputStream(e.getItem(), e.length());
    }

    /**
     * Creates the file, or empties it if it exists (exFAT only).
     */
    @SneakyThrows
    public static OutputStream openOutputStream(String device, String path) {
        String inner = volumePath(device, path);
        int slash = inner.lastIndexOf('/');
        Object dir = existing(device, slash <= 0 ? "/" : inner.substring(0, slash)).getItem();
        if (!(dir instanceof FatDirectory)) {
            throw new UnsupportedOperation();
        }
        FatDirectory parent = (FatDirectory) dir;
        String name = inner.substring(slash + 1);
        Entry old = parent.findChild(name);
        if (old != null) {
            if (old.isDirectory()) {
                throw new IOException("Is a directory: " + path);
            }
            old.delete();
        }
        return new BufferedOutputStream(new EntryOutputStream(parent.createFile(name)), 65536);
    }

    /**
     * @return the size of the volume and the bytes in use
     */
    public static long[] getSpace(String device) throws IOException {
        Partition p = partition(device);
        return new long[]{p.fileSystem.getTotalSize(), p.fileSystem.getFreeClusters()};
    }

    /**
     * Unmounts the partitions of the device holding this one and closes the device.
     */
    public static void release(String device) {
        Partition p = partitions.get(device);
        if (p == null) {
            return;
        }
        for (Iterator<Partition> it = partitions.values().iterator(); it.hasNext(); ) {
            if (it.next().device == p.device) {
                it.remove();
            }
        }
        p.device.close();
    }

    /**
     * Reads a file's bytes up to its size.
     */
    static final class ItemInputStream extends InputStream {

        private final Object item;
        private final long size;
        private long position;

        ItemInputStream(Object item, long size) {
            this.item = item;
            this.size = size;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (position >= size) {
                return -1;
            }
            int n = (int) Math.min(len, size - position);
            ByteBuffer buffer = ByteBuffer.wrap(b, off, n);
            if (item instanceof Entry) {
                ((Entry) item).read(position, buffer);
            } else {
                ((FileNode) item).read(position, buffer);
            }
            position += n;
            return n;
        }

        @Override
        public long skip(long n) {
            long skipped = Math.max(0, Math.min(n, size - position));
            position += skipped;
            return skipped;
        }

        @Override
        public int available() {
            return (int) Math.min(Integer.MAX_VALUE, size - position);
        }
    }

    /**
     * Appends to an exFAT file; closing writes its directory entry.
     */
    static final class EntryOutputStream extends OutputStream {

        private final Entry entry;
        private long position;

        EntryOutputStream(Entry entry) {
            this.entry = entry;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            entry.write(position, ByteBuffer.wrap(b, off, len));
            position += len;
        }

        @Override
        public void flush() {
            entry.flush();
        }

        @Override
        public void close() {
            entry.flush();
        }
    }
}
