/*
 * Runs on the helper's handler after the setup worker has read a device's partitions. For each
 * partition it adds a profile of kind 14 when none exists for that path, and it asks every
 * listener to attach the path when addTab is set. At the end it refreshes the mounts.
 */
package com.fenbemex.resources;

import android.widget.Toast;

import app.util.AppUtils;

import com.fenbemex.AppImpl;

import java.util.List;

import usbstorage.partition.Partition;

final class PartitionNotifyTask implements Runnable {

	private final boolean addTab;
	private final Thread thread;
	private final List partitions;
	private final UsbHelper helper;

	PartitionNotifyTask(final UsbHelper helper, final Thread thread, final List partitions,
			final boolean addTab) {
		this.helper = helper;
		this.thread = thread;
		this.partitions = partitions;
		this.addTab = addTab;
	}

	@Override
	public final void run() {
		final UsbHelper helper = this.helper;
		final Thread thread = this.thread;
		final List<Partition> volumes = this.partitions;
		final boolean addTab = this.addTab;

		// The worker's own thread is checked here, so interrupting it after this task was posted
		// still drops the whole result.
		if (!thread.isInterrupted()) {
			for (final Partition v : volumes) {
				final String path = v.path;
				// The trimmed volume label becomes the new profile's label. An existing profile
				// for the path is left untouched.
				final String label = v.fileSystem.getVolumeLabel().trim();
				if (AppImpl.profiles.find(path, 14) == null) {
					AppImpl.profiles.add(14, path, label, "", "", "");
				}

				if (addTab) {
					for (final UsbHelper.UsbListener listener : helper.listeners) {
						try {
							listener.onAttached(path);
						} catch (Exception e) {
							AppUtils.postToast(e.toString(), Toast.LENGTH_LONG);
						}
					}
				}
			}
			AppImpl.mounts.refresh();
		}
	}
}
