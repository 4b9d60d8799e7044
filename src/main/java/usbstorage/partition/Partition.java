package usbstorage.partition;

import storage.fs.Filesystem;
import usbstorage.MassStorageDevice;

/**
 * A partition of a USB mass storage device with the file system found on it, known to the app
 * by its usb:// path.
 */
public final class Partition {

    /** the usb:// root of the partition */
    public final String path;
    public final Filesystem<?> fileSystem;
    /** the device holding it */
    public final MassStorageDevice device;

    public Partition(String path, Filesystem<?> fileSystem, MassStorageDevice device) {
        this.path = path;
        this.fileSystem = fileSystem;
        this.device = device;
    }
}
