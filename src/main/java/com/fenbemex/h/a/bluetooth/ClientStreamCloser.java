/*
 * Clears the owning client's busy flag when a stream from openStream is closed.
 */
package com.fenbemex.h.a.bluetooth;

final class ClientStreamCloser implements ReleasingInputStream.StreamCloseListener {
	private final ObexClient client;

	ClientStreamCloser(ObexClient client) {
		this.client = client;
	}

	@Override
	public void onClose() {
		client.busy = false;
	}
}
