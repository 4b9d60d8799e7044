/*
 * Runnable, started by refreshToken on a WorkerThread, that disconnects the owner's connection and
 * ignores any failure.
 */
package com.fenbemex.provider;

final class BluetoothDisconnectTask implements Runnable {

	private final BluetoothFileSystem owner;

	BluetoothDisconnectTask(final BluetoothFileSystem bFS) {
		this.owner = bFS;
	}

	@Override
	public final void run() {
		final BluetoothFileSystem bFS = owner;
		try {
			bFS.connection.disconnect();
		} catch (Exception e) {
			// Ignore
		}
	}

}
