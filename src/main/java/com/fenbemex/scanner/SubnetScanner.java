package com.fenbemex.scanner;

import app.util.CommonUtils;
import app.util.DebugLog;

import com.fenbemex.dialog.ListItem;

import network.NetworkAddressProvider;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SubnetScanner extends BaseScanner {

	private final String subnet;

	/** Probes that have ended; the 256th ends the scan. */
	private int probesDone;

	public SubnetScanner(Listener listener, String subnet) {
		super(listener);
		this.subnet = subnet;
	}

	@Override
	public void run() {
		Thread parentThread = Thread.currentThread();
		try {

			String ipAddress = NetworkAddressProvider.getAddress(new String[] { "wlan0" });

			if (ipAddress == null) {
				throw new Exception("No IP address");
			}

			// Assumes a dotted IPv4 address; the last octet is the starting host, and the part
			// before it the /24 prefix.
			String prefix = ipAddress.substring(0, ipAddress.lastIndexOf('.') + 1);
			int start = Integer.valueOf(ipAddress.substring(ipAddress.lastIndexOf('.') + 1));
			int i = start, size = 256;
			boolean riped = false;

			// Probe from the own address up to .255, then wrap around to the start
			for (; i < size; i++) {
				if (parentThread.isInterrupted()) {
					throw new InterruptedException();
				}
				try {
					new HostProbeThread("subnetscanner" + i, group, InetAddress.getByName(prefix + i), parentThread).start();
				} catch (UnknownHostException e) {
				}

				// When .255 is reached the loop restarts at 0 and stops before the own octet.
				// Example: own .100 probes .100–.255, then .0–.99, and 256 probes in all.
				if (!riped && i == size - 1) {
					// The loop's increment brings it to 0.
					i = -1;
					size = start;
					riped = true;
				}
			}
		} catch (Exception e) {
			DebugLog.logErrorException(getTag(), e);
			// On success, finishing is left to the last probe thread; here it is signalled only
			// when setup or the loop fails.
			listener.onFinished(this);
		}
	}

	@Override
	public final String getTag() {
		return "Subnet_Scanner_" + subnet;
	}

	final class HostProbeThread extends Thread {

		private final InetAddress address;

		private final Thread parentThread;

		HostProbeThread(String name, ThreadGroup group, InetAddress addr, Thread parent) {
			super(group, name);
			this.address = addr;
			this.parentThread = parent;
		}

		@Override
		public final void run() {
			try {
				String addr = address.getHostAddress();
				try {
					k.b.g_2 nbe = k.b.g_2.d(addr)[0];

					// If the first lookup result is incomplete it is filled in, which is what
					// supplies the MAC bytes.
					if (!nbe.n) {
						k.b.g_2.a(nbe);
					}

					byte[] macADDR = nbe.o;

					ListItem li;
					if (macADDR != null) {
						String macForJcis = CommonUtils.toHexString(macADDR);
						String ipForJcis = addr.substring(0, addr.lastIndexOf(".")) + ".255";
						li = new ListItem(0, null, nbe.f().trim(), subnet + "://" + addr, new Object[] { macForJcis, ipForJcis });
					} else {
						li = new ListItem(0, null, nbe.f().trim(), subnet + "://" + addr);
					}

					if (parentThread.isInterrupted()) {
						throw new InterruptedException();
					}

					listener.onItemFound(SubnetScanner.this, li, -1);
					return;
				} catch (Exception e) {
					// Fall back to a direct connection
				}

				// If the first lookup fails, the host is checked with a TCP connect to port 330
				// with a 3 s timeout; only a successful connect reports it.
				Socket pingSocket = new Socket();
				try {
					pingSocket.connect(new InetSocketAddress(address, 330), 3000);
					ListItem li = new ListItem(0, null, address.getHostName().trim(), subnet + "://" + addr);
					if (parentThread.isInterrupted()) {
						throw new InterruptedException();
					}

					listener.onItemFound(SubnetScanner.this, li, -1);
				} finally {
					CommonUtils.closeSocket(pingSocket);
				}
			} catch (Throwable t) {
				// Host unreachable
			} finally {
				// The lock makes sure only one probe counts at a time, a probe that found its host too.
				// A probe that has counted may still be alive, so the group's active count could keep
				// each of the last two from ending the scan.
				synchronized (lock) {
					if (++probesDone == 256) {
						listener.onFinished(SubnetScanner.this);
					}
				}
			}
		}
	}
}
