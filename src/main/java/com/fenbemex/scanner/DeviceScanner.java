/*
 * Finds devices on the local networks that answer a TCP probe. It first waits for a Wi-Fi Direct
 * peer search to call back and reports those peers, then sweeps the host addresses of each
 * interface subnet, starting one ProbeThread per address in group. Each probe sends a request on
 * the configured port and reports replying hosts whose MAC differs from the interface's own.
 * callbackReceived and scanFinished are shared by the scan thread, the peer callback and the
 * probes: onFinished comes from the last probe to end, or from a peer callback that arrives after
 * that.
 */
package com.fenbemex.scanner;

import app.charset.Charsets;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import android.os.Build;
import android.text.TextUtils;

import com.fenbemex.activities.ConfigTcpWidget;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.services.WifiDirectHelper;

import network.NetworkAddressProvider;
import network.lan.ArpCache;
import network.lan.NetworkEntry;
import network.lan.ProbeResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public class DeviceScanner extends BaseScanner {

	private boolean callbackReceived, scanFinished;

	public DeviceScanner(Listener listener) {
		super(listener);
	}

	@Override
	public String getTag() {
		return "Device_Scanner";
	}

	@Override
	public void run() {
		callbackReceived = false;
		callbackReceived = false;
		try {
			String setting = ConfigTcpWidget.getSavedSetting("port", 4);
			// An empty saved setting falls back to port 5225; a non-numeric one throws, and the
			// catch ends the scan.
			final int port = Integer.parseInt(TextUtils.isEmpty(setting) ? "5225" : setting);
			final Thread scanThread = Thread.currentThread();
			// Without the peer search, the callback is marked received so the wait below passes at
			// once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				WifiDirectHelper.discoverPeers(new WifiDirectHelper.PeersListener() {
					@Override
					public void onPeersFound(List<ListItem> list) {
						if (!scanThread.isInterrupted()) {
							if (list.size() > 0) {
								for (ListItem item : list) {
									listener.onItemFound(DeviceScanner.this, item, -1);
								}
								// A callback with peers that arrives after the probes are done
								// sends onFinished itself, because the last probe skipped it while
								// callbackReceived was still false.
								if (scanFinished) {
									listener.onFinished(DeviceScanner.this);
								}
							}
						}
						callbackReceived = true;
					}
				});
			} else {
				callbackReceived = true;
			}
			// Polls every 500 ms until the peer callback arrives; an interrupt leaves through the
			// catch.
			while (!callbackReceived) {
				AppUtils.sleep(500);
				if (scanThread.isInterrupted()) {
					throw new InterruptedException();
				}
			}
			if (scanThread.isInterrupted()) {
				throw new InterruptedException();
			}
			// Each row pairs an address with its prefix length.
			String[][] addressTable = NetworkAddressProvider.getInterfaceAddresses(new String[0]);
			if (addressTable == null) {
				throw new Exception("InetAddress null");
			}
			for (String[] ipAndPrefix : addressTable) {
				NetworkEntry iface = new NetworkEntry(ipAndPrefix[0], ipAndPrefix[1]);
				String[] ipSegments = iface.address.split("\\.");
				// Packs the four octets into one number, with the first octet most significant.
				long ipLong = Integer.parseInt(ipSegments[0]) * 0x1000000 + Integer.parseInt(ipSegments[1]) * 0x10000
						+ Integer.parseInt(ipSegments[2]) * 0x100 + Integer.parseInt(ipSegments[3]);
				// lowerHalf counts the host bits. For a /24 it is 8: network clears those bits and
				// broadcast sets them all, so after the adjustment the sweep covers hosts .1
				// through .254.
				int lowerHalf = 32 - iface.prefixLength;
				long network, broadcast;
				// Below /31 the network and broadcast addresses are skipped
				if (iface.prefixLength < 31) {
					network = (ipLong >> lowerHalf) << lowerHalf;
					broadcast = network | ((1 << lowerHalf) - 1);
					network += 1;
					broadcast -= 1;
				} else {
					// A /31 keeps both addresses, and a /32 yields only the interface's own
					// address, which the probe then skips.
					network = (ipLong >> lowerHalf) << lowerHalf;
					broadcast = network | ((1 << lowerHalf) - 1);
				}
				for (long deviceIpLong = network; deviceIpLong < (broadcast + 1); deviceIpLong += 1) {
					if (scanThread.isInterrupted()) {
						// Returns without onFinished; probes already started still send it when
						// the last one ends, provided callbackReceived is set.
						return;
					}
					// Pauses 3 seconds each time the address number is a multiple of 300, which
					// spaces out the thread starts.
					if (deviceIpLong % 300 == 0) {
						AppUtils.sleep(3000);
					}
					try {
						new ProbeThread("androiddevicescanner" + deviceIpLong, group, deviceIpLong, iface, port)
								.start();
					} catch (Throwable e) {
						DebugLog.logErrorTag(getTag(), e.toString());
					}
				}
			}
		} catch (Throwable e) {
			// onFinished is sent here only if the peer callback came; otherwise a later callback
			// with peers sends it, since scanFinished is set.
			DebugLog.logErrorTag(getTag(), PathUtils.describeError(e));
			if (callbackReceived) {
				listener.onFinished(this);
			}
			scanFinished = true;
		}
	}

	/**
	 * Probes one address. device is the local interface entry and is shared by every probe of that
	 * subnet.
	 */
	final class ProbeThread extends Thread {

		private final long ip;
		private final NetworkEntry device;
		private final int port;

		ProbeThread(String name, ThreadGroup group, long ip, NetworkEntry device, int port) {
			super(group, name);
			this.ip = ip;
			this.device = device;
			this.port = port;
		}

		@Override
		public void run() {
			try {
				ProbeResult addr = new ProbeResult();
				addr.host = "";
				// Turns the number back into dotted text, high octet first, and drops the trailing
				// dot.
				for (int i = 3; i >= 0; i--) {
					addr.host += ((ip >> (i * 8)) & 0xFFL) + ".";
				}
				addr.host = addr.host.substring(0, addr.host.length() - 1);
				// The interface's own address is skipped, and the gateway is marked with type 1.
				if (!device.address.equals(addr.host)) {
					if (device.gateway.equals(addr.host)) {
						addr.type = 1;
					}
					String[] nameAndModel = probeDevice(addr.host, port);
					if (nameAndModel != null) {
						String name;
						name = nameAndModel[0];
						addr.name = nameAndModel[1];
						addr.mac = ArpCache.lookupMac(addr.host);
						// A null own MAC is replaced first, and then it is normalized to uppercase
						// without colons so it can be compared with the ARP value.
						if (device.macAddress == null) {
							device.macAddress = "00:00:00:00:00:00";
						}
						device.macAddress = device.macAddress.replace(":", "").toUpperCase();
						// A matching MAC means the host is this device under another address, so
						// it is dropped.
						if (addr.mac.equals(device.macAddress)) {
							DebugLog.logDebugTag(getTag(), "Same MAC address.");
							return;
						}
						// The label is the second reply field, the text is the host followed by
						// the first field, and the host and MAC are passed as extra data.
						ListItem item = new ListItem(0, null, addr.name, addr.host + "  " + name, new Object[] {
								addr.host, addr.mac });
						listener.onItemFound(DeviceScanner.this, item, -1);
					}
				}
			} catch (Throwable ignored) {
			} finally {
				// Under lock, a thread that sees at most one active thread in group treats itself
				// as the last and ends the scan.
				synchronized (lock) {
					if (group.activeCount() <= 1) {
						if (callbackReceived) {
							listener.onFinished(DeviceScanner.this);
						}
						scanFinished = true;
					}
				}
			}
		}
	}

	/**
	 * Returns the reply split on '|', or null when connecting, writing or reading fails; the
	 * connect and each read wait up to 3 seconds.
	 */
	private static String[] probeDevice(String address, int port) {
		Socket socket = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			socket = new Socket();
			socket.setReuseAddress(true);
			socket.setKeepAlive(false);
			socket.setSoTimeout(3000);
			socket.setTcpNoDelay(true);
			socket.setSoLinger(true, 3000);
			socket.bind(null);
			socket.connect(new InetSocketAddress(address, port), 3000);
			if (socket.isConnected()) {
				in = socket.getInputStream();
				out = socket.getOutputStream();
				out.write(CommonUtils.toBytes("*model*", Charsets.utf8));
				out.flush();
				byte[] buffer = new byte[8192];
				// A single read takes at most 8192 bytes. If the peer closes without data, read
				// returns -1, the String constructor throws, and the catch leads to null.
				int readCount = in.read(buffer, 0, 8192);
				String nameAndModel = new String(buffer, 0, readCount, "UTF-8");
				return PathUtils.splitByPattern(nameAndModel, "\\|");
			}
		} catch (final Throwable e) {
		} finally {
			CommonUtils.closeQuietly(in);
			CommonUtils.closeQuietly(out);
			CommonUtils.closeSocket(socket);
		}
		return null;
	}
}
