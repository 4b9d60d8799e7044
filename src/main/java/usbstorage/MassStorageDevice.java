package usbstorage;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import lombok.SneakyThrows;
import storage.device.Channel;

/**
 * A USB mass storage device speaking SCSI over the bulk-only transport: each command goes out as
 * a 31-byte command block wrapper, its data follows, and a 13-byte status wrapper closes it.
 * Once opened, its logical blocks are read and written with READ(10) and WRITE(10); byte ranges
 * that do not start or end on a block are completed by reading the blocks first.
 */
public final class MassStorageDevice implements Channel {

    private static final int TIMEOUT = 5000;
    private static final int MAX_TRANSFER = 16384;
    /** blocks per READ(10)/WRITE(10) */
    private static final int MAX_BLOCKS = 64;

    public final UsbDevice device;
    private final UsbManager manager;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private UsbDeviceConnection connection;
    private int tag;
    int blockSize;
    long blockCount;

    MassStorageDevice(UsbManager manager, UsbDevice device, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
        this.manager = manager;
        this.device = device;
        this.usbInterface = usbInterface;
        this.inEndpoint = in;
        this.outEndpoint = out;
    }

    public String getName() {
        String name = device.getProductName();
        return name != null ? name : device.getDeviceName();
    }

    /**
     * @return the serial number, or null if it can't be read (no permission yet)
     */
    public String getSerial() {
        try {
            return device.getSerialNumber();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Opens the device and reads its block size and count; needs the user's permission.
     */
    synchronized void open() throws IOException {
        if (connection != null) {
            return;
        }
        UsbDeviceConnection c = manager.openDevice(device);
        if (c == null) {
            throw new IOException("Can't open USB device " + device.getDeviceName());
        }
        if (!c.claimInterface(usbInterface, true)) {
            c.close();
            throw new IOException("Can't claim the mass storage interface");
        }
        connection = c;
        try {
            // INQUIRY, then TEST UNIT READY until the medium reports ready; a failed command is
            // followed by REQUEST SENSE, which clears the condition
            command(new byte[]{0x12, 0, 0, 0, 36, 0}, new byte[36], 36, true);
            for (int i = 0; !command(new byte[6], null, 0, false) && i < 10; i++) {
                command(new byte[]{0x03, 0, 0, 0, 18, 0}, new byte[18], 18, true);
                Thread.sleep(100);
            }
            byte[] capacity = new byte[8];
            if (!command(new byte[]{0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0}, capacity, 8, true)) {
                throw new IOException("READ CAPACITY failed");
            }
            ByteBuffer b = ByteBuffer.wrap(capacity);
            blockCount = (b.getInt(0) & 0xFFFFFFFFL) + 1;
            blockSize = b.getInt(4);
        } catch (InterruptedException e) {
            close();
            throw new IOException(e);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * Releases the interface and closes the connection; open() opens it again.
     */
    public synchronized void close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    /**
     * Runs one command: wrapper, data phase (in or out) and status.
     *
     * @return true if the status reports success
     */
    private boolean command(byte[] cdb, byte[] data, int length, boolean in) throws IOException {
        if (connection == null) {
            throw new IOException("USB device closed");
        }
        ByteBuffer cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        int t = ++tag;
        cbw.putInt(0x43425355).putInt(t).putInt(length).put((byte) (in ? 0x80 : 0)).put((byte) 0).put((byte) cdb.length);
        cbw.put(cdb);
        transfer(outEndpoint, cbw.array(), 0, 31);
        for (int done = 0; done < length; ) {
            int n = Math.min(MAX_TRANSFER, length - done);
            transfer(in ? inEndpoint : outEndpoint, data, done, n);
            done += n;
        }
        byte[] csw = new byte[13];
        transfer(inEndpoint, csw, 0, 13);
        ByteBuffer status = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN);
        if (status.getInt(0) != 0x53425355 || status.getInt(4) != t) {
            throw new IOException("Invalid command status wrapper");
        }
        return csw[12] == 0;
    }

    private void transfer(UsbEndpoint endpoint, byte[] data, int offset, int length) throws IOException {
        while (length > 0) {
            int n = connection.bulkTransfer(endpoint, data, offset, length, TIMEOUT);
            if (n <= 0) {
                throw new IOException("USB transfer failed");
            }
            offset += n;
            length -= n;
        }
    }

    private void transferBlocks(long lba, byte[] data, int blocks, boolean read) throws IOException {
        byte[] cdb = new byte[10];
        ByteBuffer.wrap(cdb).put((byte) (read ? 0x28 : 0x2A)).put((byte) 0).putInt((int) lba).put((byte) 0)
                .putShort((short) blocks);
        if (!command(cdb, data, blocks * blockSize, read)) {
            throw new IOException((read ? "READ" : "WRITE") + " failed at block " + lba);
        }
    }

    @Override
    @SneakyThrows
    public synchronized void read(long offset, ByteBuffer buffer) {
        while (buffer.hasRemaining()) {
            long lba = offset / blockSize;
            int skip = (int) (offset % blockSize);
            int blocks = (int) Math.min(MAX_BLOCKS, (skip + buffer.remaining() + blockSize - 1) / blockSize);
            byte[] data = new byte[blocks * blockSize];
            transferBlocks(lba, data, blocks, true);
            int n = Math.min(buffer.remaining(), data.length - skip);
            buffer.put(data, skip, n);
            offset += n;
        }
    }

    @Override
    @SneakyThrows
    public synchronized void write(long offset, ByteBuffer buffer) {
        while (buffer.hasRemaining()) {
            long lba = offset / blockSize;
            int skip = (int) (offset % blockSize);
            int blocks = (int) Math.min(MAX_BLOCKS, (skip + buffer.remaining() + blockSize - 1) / blockSize);
            byte[] data = new byte[blocks * blockSize];
            int n = Math.min(buffer.remaining(), data.length - skip);
            if (skip != 0 || n != data.length) {
                // Keep the bytes of the first and last block that are not written
                transferBlocks(lba, data, blocks, true);
            }
            buffer.get(data, skip, n);
            transferBlocks(lba, data, blocks, false);
            offset += n;
        }
    }

    /** @return the device size in bytes */
    long size() {
        return blockCount * blockSize;
    }
}
