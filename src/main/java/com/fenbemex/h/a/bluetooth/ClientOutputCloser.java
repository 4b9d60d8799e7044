/*
 * Clears the owning client's busy flag when the stream from openForWrite is closed.
 */
package com.fenbemex.h.a.bluetooth;

final class ClientOutputCloser implements CallbackOutputStream.OutputCloseListener {
	private final ObexClient client;

	ClientOutputCloser(ObexClient client) {
		this.client = client;
	}

	@Override
	public void onClose() {
		client.busy = false;
	}
}
