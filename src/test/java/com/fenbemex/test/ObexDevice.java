package com.fenbemex.test;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import obexdevice.ObexResponder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Another device here: Bluetooth on, one bonded device 00:11:22:33:44:55 offering object
 * transfer, whose RFCOMM sockets (secure or not) an OBEX responder answers from a local folder
 * (stubs/obex-device). Without a folder the device is out of reach: its sockets fail to connect.
 */
@Implements(BluetoothDevice.class)
public class ObexDevice extends ShadowBluetoothDevice {

	public static final String ADDRESS = "00:11:22:33:44:55";

	private static File folder;

	/** Pairs the device serving folder (null: paired, but switched off). */
	public static BluetoothDevice pair(File folder) {
		ObexDevice.folder = folder;
		BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("OBEX device");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Service.OBJECT_TRANSFER | BluetoothClass.Device.PHONE_SMART)));
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
		ShadowBluetoothSocket link = shadowOf(socket);
		if (folder == null) {
			// out of reach: the socket fails to connect
			socket.close();
		} else {
			Thread responder = new Thread(new ObexResponder(folder, link.getOutputStreamSink(), link.getInputStreamFeeder()), "obex-device");
			responder.setDaemon(true);
			responder.start();
		}
		return socket;
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return createRfcommSocketToServiceRecord(uuid);
	}
}
