/*
 * Runnable that announces one USB mount point to every UsbHelper listener as ready, with its label
 * looked up in the mount table, and also asks each listener to attach it when addSecondPane is
 * set. It then refreshes the mounts.
 */
package com.fenbemex.resources;

import android.widget.Toast;

import app.util.AppUtils;

import com.fenbemex.AppImpl;

final class DeviceNotifyTask implements Runnable {

	private final UsbHelper helper;

	private final boolean addSecondPane;

	private final String mountpoint;

	DeviceNotifyTask(final UsbHelper helper, final String mountpoint,
			final boolean addSecondPane) {
		this.helper = helper;
		this.mountpoint = mountpoint;
		this.addSecondPane = addSecondPane;
	}

	@Override
	public final void run() {
		final UsbHelper helper = this.helper;
		final String mountpoint = this.mountpoint;
		final boolean addSecondPane = this.addSecondPane;

		// Within each listener, onDeviceReady is called before onAttached. A RuntimeException from
		// onAttached is swallowed quietly, while other exceptions become a long toast.
		for (final UsbHelper.UsbListener listener : helper.listeners) {
			listener.onDeviceReady(mountpoint, AppImpl.mounts.volumeLabels.get(mountpoint), true);
			if (addSecondPane) {
				try {
					listener.onAttached(mountpoint);
				} catch (RuntimeException e) {
					// ignored...
				} catch (Exception e) {
					AppUtils.postToast(e.toString(), Toast.LENGTH_LONG);
				}
			}
		}
		// The refresh runs after the loop even when the list is empty or an attach failed.
		AppImpl.mounts.refresh(); // regardless
		return;
	}
}
