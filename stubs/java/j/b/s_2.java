// Stand-in for BlueCove's Connector (named j.b.s_2 in this code): opens an OBEX session over an
// RFCOMM link for a "btgoep://ADDRESS:UUID;params" URL, through Android's Bluetooth.
package j.b;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import j.a.g_2;
import j.b.a.n_2;

import java.io.IOException;
import java.util.Locale;

public final class s_2 {
	private s_2() {
	}

	/**
	 * The address may be written with or without colons; the part after the last colon is the
	 * service UUID. "authenticate=true" asks for a secure (paired) link.
	 */
	public static Object a(String url) throws IOException {
		if (!url.startsWith("btgoep://")) {
			throw new IOException("Unsupported connection: " + url);
		}
		String[] parts = url.substring("btgoep://".length()).split(";");
		int colon = parts[0].lastIndexOf(':');
		if (colon < 0) {
			throw new IOException("No service in " + url);
		}
		String hex = parts[0].substring(0, colon).replace(":", "").toUpperCase(Locale.ENGLISH);
		if (hex.length() != 12) {
			throw new IOException("Bad device address in " + url);
		}
		StringBuilder address = new StringBuilder();
		for (int i = 0; i < 12; i += 2) {
			address.append(i > 0 ? ":" : "").append(hex, i, i + 2);
		}
		boolean secure = false;
		for (int i = 1; i < parts.length; i++) {
			if (parts[i].equalsIgnoreCase("authenticate=true")) {
				secure = true;
			}
		}

		BluetoothAdapter adapter = null;
		Object context = d_2.get("bluecove.android.context");
		if (context instanceof Context) {
			BluetoothManager manager = (BluetoothManager) ((Context) context).getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = manager != null ? manager.getAdapter() : null;
		}
		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (adapter == null) {
			throw new IOException("Bluetooth is not available");
		}
		BluetoothDevice device = adapter.getRemoteDevice(address.toString());
		java.util.UUID service = g_2.parse(parts[0].substring(colon + 1)).toUuid();
		BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(service)
				: device.createInsecureRfcommSocketToServiceRecord(service);
		adapter.cancelDiscovery();
		socket.connect();
		return new n_2(socket.getInputStream(), socket.getOutputStream(), socket);
	}
}
