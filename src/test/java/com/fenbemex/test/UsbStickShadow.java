package com.fenbemex.test;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a USB stick, a device that can't be had here: a mass storage device (class 8,
 * SCSI subclass 6, bulk-only protocol 0x50) whose blocks are those of a disk image file. Its
 * connection answers, over the two bulk endpoints, the commands the app's driver sends
 * (INQUIRY, TEST UNIT READY, REQUEST SENSE, READ CAPACITY(10), READ(10), WRITE(10)) with their
 * data and status wrappers, reading and writing the file in 512-byte blocks. Once the stick is
 * pulled out, every transfer fails. Registered for all tests in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class UsbStickShadow extends ShadowUsbDeviceConnection {

	private static final int BLOCK = 512;
	/** the image of each plugged-in device, by device name */
	private static final Map<String, File> sticks = new ConcurrentHashMap<String, File>();
	private static int count;

	@RealObject
	private UsbDeviceConnection real;
	/** data the device sends next, then its status wrapper */
	private ByteBuffer toHost;
	private byte[] status;
	/** a WRITE(10) waiting for its data */
	private ByteBuffer fromHost;
	private long writeAt;

	/**
	 * Plugs a stick holding the image in: the device is listed by the UsbManager (allowed for the
	 * app already, or not yet), and the app gets Android's attach broadcast.
	 */
	public static UsbDevice attach(File image, boolean allowed) {
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbInterface storage = new UsbInterface(0, 0, "Mass Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
		storage.setEndpoints(new UsbEndpoint[] { in, out });
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] { storage });
		final String serial = "IMG" + (++count);
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (count + 1), 0x1d6b, 0x0104, 0, 0, 0, "Disk image",
				image.getName(), "1.00", new UsbConfiguration[] { configuration }, serial, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
		sticks.put(device.getDeviceName(), image);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, allowed);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		return device;
	}

	/** Pulls the stick out: it is gone from the UsbManager and the app gets the detach broadcast. */
	public static void detach(UsbDevice device) {
		sticks.remove(device.getDeviceName());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	@Override
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		File image = sticks.get(((UsbDevice) ReflectionHelpers.getField(real, "mDevice")).getDeviceName());
		if (image == null) {
			return -1;
		}
		try {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				if (fromHost == null) {
					command(image, ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN));
					return length;
				}
				int n = Math.min(length, fromHost.remaining());
				fromHost.put(buffer, offset, n);
				if (!fromHost.hasRemaining()) {
					try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
						file.seek(writeAt);
						file.write(fromHost.array());
					}
					fromHost = null;
				}
				return n;
			}
			if (toHost != null && toHost.hasRemaining()) {
				int n = Math.min(length, toHost.remaining());
				toHost.get(buffer, offset, n);
				return n;
			}
			if (status != null && fromHost == null) {
				System.arraycopy(status, 0, buffer, offset, 13);
				status = null;
				return 13;
			}
			return -1;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Takes a command block wrapper: prepares the data to send or to take, and the status. */
	private void command(File image, ByteBuffer cbw) throws IOException {
		if (cbw.remaining() != 31 || cbw.getInt(0) != 0x43425355) {
			throw new IOException("not a command block wrapper");
		}
		int tag = cbw.getInt(4);
		ByteBuffer cdb = ByteBuffer.wrap(cbw.array(), cbw.arrayOffset() + 15, 16).slice();
		long blocks = image.length() / BLOCK;
		boolean ok = true;
		toHost = null;
		switch (cdb.get(0) & 0xFF) {
			case 0x12: // INQUIRY: direct access, removable
				toHost = ByteBuffer.allocate(36).put(1, (byte) 0x80).put(2, (byte) 4).put(3, (byte) 2).put(4, (byte) 31);
				toHost.position(8);
				toHost.put("Disk    image           1.00".getBytes("US-ASCII")).rewind();
				break;
			case 0x00: // TEST UNIT READY
				break;
			case 0x03: // REQUEST SENSE: no sense
				toHost = ByteBuffer.allocate(18).put(0, (byte) 0x70).put(7, (byte) 10);
				break;
			case 0x25: // READ CAPACITY(10): last block and block size
				toHost = ByteBuffer.allocate(8).putInt((int) (blocks - 1)).putInt(BLOCK);
				toHost.rewind();
				break;
			case 0x28: // READ(10)
			case 0x2A: { // WRITE(10)
				long lba = cdb.getInt(2) & 0xFFFFFFFFL;
				int n = cdb.getShort(7) & 0xFFFF;
				byte[] data = new byte[n * BLOCK];
				if (lba + n > blocks) {
					ok = false;
				} else if (cdb.get(0) == 0x28) {
					try (RandomAccessFile file = new RandomAccessFile(image, "r")) {
						file.seek(lba * BLOCK);
						file.readFully(data);
					}
					toHost = ByteBuffer.wrap(data);
				} else {
					fromHost = ByteBuffer.wrap(data);
					writeAt = lba * BLOCK;
				}
				break;
			}
			default: // not supported
				ok = false;
		}
		status = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(tag).putInt(0)
				.put((byte) (ok ? 0 : 1)).array();
	}
}
