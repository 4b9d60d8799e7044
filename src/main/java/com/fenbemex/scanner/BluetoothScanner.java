/*
 * Lists the paired Bluetooth devices that offer the object-transfer service and reports each one
 * to the listener as a ListItem, logging the service flags of every device. A missing or disabled
 * adapter, or a failure reading the paired set, ends the scan at once with onFinished. An
 * interrupt on the running thread stops the loop between devices, and onFinished is still called.
 */
package com.fenbemex.scanner;

import app.util.DebugLog;
import app.util.PathUtils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.fenbemex.dialog.ListItem;

import java.util.Set;

public class BluetoothScanner extends BaseScanner {

	public BluetoothScanner(Listener listener) {
		super(listener);
	}

	@Override
	public void run() {
		Thread scanThread = Thread.currentThread();
		BluetoothAdapter adapter = null;
		Set<BluetoothDevice> devices;
		try {
			adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null || !adapter.isEnabled()) {
				// This is thrown only to reach the catch below, which finishes the scan early.
				throw new RuntimeException();
			}
			devices = adapter.getBondedDevices();
		} catch (Exception ignored) {
			listener.onFinished(this);
			return;
		}
		// A null or empty set goes straight to onFinished.
		if (devices != null && devices.size() > 0) {
			for (BluetoothDevice device : devices) {
				if (scanThread.isInterrupted()) {
					break;
				}
				try {
					String name = device.getName();
					// A device whose class is null throws here and is skipped by the catch below.
					boolean limitedDiscoverability = device.getBluetoothClass().hasService(
							BluetoothClass.Service.LIMITED_DISCOVERABILITY);
					boolean positioning = device.getBluetoothClass().hasService(BluetoothClass.Service.POSITIONING);
					boolean networking = device.getBluetoothClass().hasService(BluetoothClass.Service.NETWORKING);
					boolean render = device.getBluetoothClass().hasService(BluetoothClass.Service.RENDER);
					boolean capture = device.getBluetoothClass().hasService(BluetoothClass.Service.CAPTURE);
					boolean objectTransfer = device.getBluetoothClass().hasService(
							BluetoothClass.Service.OBJECT_TRANSFER);
					boolean audio = device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO);
					boolean telephony = device.getBluetoothClass().hasService(BluetoothClass.Service.TELEPHONY);
					boolean information = device.getBluetoothClass().hasService(BluetoothClass.Service.INFORMATION);
					String log = name;
					log += ":\n" + "LIMITED_DISCOVERABILITY: " + limitedDiscoverability;
					log += "\n" + "POSITIONING: " + positioning;
					log += "\n" + "NETWORKING: " + networking;
					log += "\n" + "RENDER: " + render;
					log += "\n" + "CAPTURE: " + capture;
					log += "\n" + "OBJECT_TRANSFER: " + objectTransfer;
					log += "\n" + "AUDIO: " + audio;
					log += "\n" + "TELEPHONY: " + telephony;
					log += "\n" + "INFORMATION: " + information;
					DebugLog.logInfoTag(getTag(), log);
					// Devices without object transfer are logged but not reported.
					if (!objectTransfer) {
						continue;
					}
					if (TextUtils.isEmpty(name)) {
						name = "No Name";
					}
					String deviceHardwareAddress = device.getAddress().replace(":", "");
					String deviceType = "";
					if (device.getBluetoothClass() != null) {
						// Maps the major device class to a short label; COMPUTER becomes "PC", and
						// any unlisted class leaves the label empty.
						switch (device.getBluetoothClass().getMajorDeviceClass()) {
						case BluetoothClass.Device.Major.AUDIO_VIDEO:
							deviceType = "AUDIO_VIDEO";
							break;
						case BluetoothClass.Device.Major.COMPUTER:
							deviceType = "PC";
							break;
						case BluetoothClass.Device.Major.HEALTH:
							deviceType = "HEALTH";
							break;
						case BluetoothClass.Device.Major.IMAGING:
							deviceType = "IMAGING";
							break;
						case BluetoothClass.Device.Major.MISC:
							deviceType = "MISC";
							break;
						case BluetoothClass.Device.Major.NETWORKING:
							deviceType = "NETWORKING";
							break;
						case BluetoothClass.Device.Major.PERIPHERAL:
							deviceType = "PERIPHERAL";
							break;
						case BluetoothClass.Device.Major.PHONE:
							deviceType = "PHONE";
							break;
						case BluetoothClass.Device.Major.TOY:
							deviceType = "TOY";
							break;
						case BluetoothClass.Device.Major.WEARABLE:
							deviceType = "WEARABLE";
							break;
						case BluetoothClass.Device.Major.UNCATEGORIZED:
							deviceType = "UNCATEGORIZED";
							break;
						default:
							deviceType = "";
						}
					}
					// The label is the name, plus "-" and the type when one is known, e.g. "No
					// Name-PHONE" for an unnamed phone, and the btgoep URI is passed with it.
					ListItem item = new ListItem(0, null, name + (deviceType.length() > 0 ? "-" + deviceType : ""),
							"btgoep://" + deviceHardwareAddress);
					listener.onItemFound(this, item, -1);
				} catch (Exception e) {
					DebugLog.logErrorTag(getTag(), PathUtils.getErrorMessage(e));
					// A per-device failure skips that device and the scan goes on to onFinished.
					continue;
				}
			}
		}
		listener.onFinished(this);
	}

	@Override
	public String getTag() {
		return "Bluetooth_Scanner";
	}
}
