/*
 * Body of the setup WorkerThread started by UsbHelper.setupDevice. It waits for the system to
 * mount the new device, then either reads its partitions through the custom driver or picks the
 * newly appeared mount point. Either way it posts a PartitionNotifyTask or a DeviceNotifyTask to
 * the helper's handler, so listeners run there. The serials set holds the USB mount points seen
 * before this worker started.
 */
package com.fenbemex.resources;

import android.widget.Toast;

import app.util.AppUtils;
import app.util.DebugLog;

import com.fenbemex.AppImpl;

import java.util.List;
import java.util.Set;

import usbstorage.MassStorageDevice;
import usbstorage.MassStorageManager;
import usbstorage.partition.Partition;

final class UsbSetupTask implements Runnable {

	private final UsbHelper helper;

	private final boolean addTab;

	private final MassStorageDevice usbMassStorage;

	private final Set serials;

	UsbSetupTask(final UsbHelper helper, final MassStorageDevice usbMassStorage, final boolean addTab,
			final Set serials) {
		this.helper = helper;
		this.usbMassStorage = usbMassStorage;
		this.addTab = addTab;
		this.serials = serials;
	}

	@Override
	public final void run() {
		final UsbHelper helper = this.helper;
		final MassStorageDevice usbMassStorage = this.usbMassStorage;
		final boolean addTab = this.addTab;
		final Set serials = this.serials;
		final Thread thread = Thread.currentThread();

		// An interrupt from a newer setup during this pause skips the rest of the work.
		AppUtils.sleep(500L);// wait for 0.5 sec

		if (!thread.isInterrupted()) {

			try {
				Set<String> serials2;
				// Handle late mount points scan results
				AppImpl.mounts.refresh();
				serials2 = AppImpl.mounts.getUsbStorages();
				int waitCount = 0;
				// The scan is retried up to three times, one second apart, while no USB storage is
				// listed. The worker then goes on even with an empty set, after about 3.5 seconds
				// in all.
				while (serials2.size() == 0 && waitCount < 3) {
					AppUtils.sleep(1000L);
					waitCount++;
					AppImpl.mounts.refresh();
					serials2 = AppImpl.mounts.getUsbStorages();
				}

				List<Partition> partitions = null;

				if (AppImpl.prefs.getCustomOtg()) {
					partitions = MassStorageManager.getPartitions(usbMassStorage);
					// An empty partition list is treated like null, so the mount-point path below
					// is used instead.
					if (partitions != null && partitions.size() == 0) {
						DebugLog.logDebugTag("UsbHelper", "No partitions!");
						partitions = null;
					}
				}
				if (partitions != null) {
					helper.handler.post(new PartitionNotifyTask(helper, thread, partitions, addTab));
				} else {

					// The first mount point missing from the earlier snapshot wins. Otherwise the
					// last one iterated is kept. For example, before {A} and after {A,B} gives B.
					// After {A} alone gives A, and an empty set leaves the empty string.
					String mountPoint = "";
					for (final String serial : serials2) {
						mountPoint = serial;
						if (!serials.contains(serial)) {
							// new mount point
							break;
						}
					}
					helper.handler.post(new DeviceNotifyTask(helper, mountPoint, addTab));
				}
			} catch (RuntimeException e) {
				DebugLog.logErrorTag("UsbHelper", e.toString());
				AppUtils.postToast(e.toString(), Toast.LENGTH_LONG);
			} catch (Exception e) {
				DebugLog.logErrorTag("UsbHelper", "Error setting up device" + e.toString());
				AppUtils.postToast(e.toString(), Toast.LENGTH_LONG);
			}
		}
	}
}
