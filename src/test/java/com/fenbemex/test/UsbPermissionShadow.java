package com.fenbemex.test;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for Android's USB permission dialog, which Robolectric lacks, answered by a user who
 * allows: the device is granted to the app, and the app's PendingIntent is sent with the device
 * and the answer filled in, as the system fills them in (only into a mutable one). Registered for
 * all tests in robolectric.properties.
 */
@Implements(UsbManager.class)
public class UsbPermissionShadow extends ShadowUsbManager {

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent intent) throws PendingIntent.CanceledException {
		grantPermission(device);
		intent.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
	}
}
