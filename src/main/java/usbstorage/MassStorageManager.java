package usbstorage;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import archive.ntfs.Volume;
import com.fenbemex.resources.UsbHelper;
import fat.fs.FatVolume;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import storage.device.Channel;
import storage.fs.Filesystem;
import usb.UsbStorage;
import usbstorage.partition.Partition;
import usbstorage.partition.PartitionTable;

/**
 * Finds the USB mass storage devices attached to the phone and mounts the exFAT and NTFS
 * partitions on them.
 */
public final class MassStorageManager {

    private MassStorageManager() {
    }

    /**
     * @return the attached devices that have a mass storage interface (SCSI, bulk-only) with a
     * bulk endpoint in each direction
     */
    public static List<MassStorageDevice> getMassStorageDevices(Context context) {
        List<MassStorageDevice> devices = new ArrayList<MassStorageDevice>();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return devices;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE
                        || usbInterface.getInterfaceSubclass() != 6 || usbInterface.getInterfaceProtocol() != 0x50) {
                    continue;
                }
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            in = endpoint;
                        } else {
                            out = endpoint;
                        }
                    }
                }
                if (in != null && out != null) {
                    devices.add(new MassStorageDevice(manager, device, usbInterface, in, out));
                    break;
                }
            }
        }
        return devices;
    }

    public static int getDeviceId(MassStorageDevice device) {
        return device.device.getDeviceId();
    }

    /**
     * Opens the device and mounts each partition holding an exFAT or NTFS volume; partitions
     * with other file systems are left out. The mounted partitions are registered under their
     * usb:// paths.
     */
    public static List<Partition> getPartitions(MassStorageDevice device) throws IOException {
        device.open();
        List<Partition> partitions = new ArrayList<Partition>();
        int index = 0;
        for (PartitionTable.Entry entry : PartitionTable.read(device, device.size(), device.blockSize)) {
            Filesystem<?> fs = openFileSystem(entry);
            if (fs != null) {
                Partition partition = new Partition(UsbHelper.buildUsbUrl(device.device, index), fs, device);
                UsbStorage.register(partition);
                partitions.add(partition);
            }
            index++;
        }
        return partitions;
    }

    /**
     * @return the usb:// paths of the mounted partitions of a device
     */
    public static List<String> getMountPoints(UsbDevice device) {
        return UsbStorage.getPaths(device.getDeviceId());
    }

    /**
     * @return the volume the boot sector names (OEM id at byte 3), or null
     */
    private static Filesystem<?> openFileSystem(Channel channel) throws IOException {
        ByteBuffer boot = ByteBuffer.allocate(512);
        channel.read(0, boot);
        String oem = new String(boot.array(), 3, 8, "US-ASCII");
        if (oem.equals("EXFAT   ")) {
            return new FatVolume(channel);
        }
        if (oem.equals("NTFS    ")) {
            return new Volume(channel, boot);
        }
        return null;
    }
}
