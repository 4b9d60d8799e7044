/*
 * Wakes a stored server by Wake-on-LAN. It reads the server record's `mac` and `wol` properties
 * and validates them, posting a toast and stopping on each failure. It then sends the magic packet
 * and posts a summary. Errors while sending are only logged, with no toast.
 */
package app.util;

import android.widget.Toast;

import com.fenbemex.AppImpl;
import com.fenbemex.UriRecord;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import network.NetworkAddressProvider;

public final class WakeOnLanTask implements Runnable {

	private final String key;

	public WakeOnLanTask(String key) {
		this.key = key;
	}

	@Override
	public void run() {
		UriRecord p = AppImpl.database.getServer(Storages.toRootUri(key), 14);
		if (p == null) {
			AppUtils.postToast("Wrong MAC!");
			return;
		}
		String mac = p.getProperties().getProperty("mac");
		// Only a 12-character MAC, after trimming, is accepted; `formatMac` later adds the
		// separators.
		if (mac == null || mac.trim().length() != 12) {
			AppUtils.postToast("Wrong MAC!");
			return;
		}

		String adr = p.getProperties().getProperty("wol");
		if (adr == null || "".equals(adr.trim())) {
			adr = NetworkAddressProvider.getLocalIp(new String[0]);
			if (adr == null) {
				AppUtils.postToast("No IP!");
				return;
			}
			adr = adr.substring(0, adr.lastIndexOf(".")) + ".255";
		}

		String ip = NetworkAddressProvider.parseIp(adr);
		if (ip == null) {
			AppUtils.postToast("Wrong IP!");
			return;
		}

		final int port;
		try {
			int i = adr.trim().lastIndexOf(":");
			int po = Integer.parseInt(i >= 0 ? adr.trim().substring(i + 1) : "7");
			port = po;
		} catch (Exception e) {
			AppUtils.postToast("Wrong PORT!");
			return;
		}

		try {
			mac = NetworkAddressProvider.formatMac(mac.trim());
			MagicPacketSender.sendWakeOnLan(mac, ip, port);
			AppUtils.postToast(ResourceHelper.getText(R.string.done) + "\n" + "MAC: " + mac + "\n" + "IP: " + ip + ":" + port, Toast.LENGTH_LONG);
		} catch (Exception e) {
			DebugLog.logErrorTag("MAGIC_PACKET", "Failed to send Wake-on-LAN packet:" + e);
		}
	}
}
