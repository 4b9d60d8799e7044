/*
 * Stand-in for the SMB 1 library's NetBIOS address (jcifs.netbios.NbtAddress); hands on to
 * jcifs 1.3.
 */
package k.b;

import java.net.UnknownHostException;

import jcifs.Config;
import jcifs.netbios.NbtAddress;

public final class g_2 {
	private final NbtAddress address;
	/** The node status (names and MAC) has been read. */
	public boolean n;
	/** The MAC address, once the node status has been read. */
	public byte[] o;

	private g_2(NbtAddress address) {
		this.address = address;
	}

	/** The NetBIOS names the host at this IP address answers to. */
	public static g_2[] d(String ip) throws UnknownHostException {
		NbtAddress[] all = NbtAddress.getAllByAddress(ip);
		g_2[] out = new g_2[all.length];
		for (int i = 0; i < all.length; i++) {
			out[i] = new g_2(all[i]);
		}
		return out;
	}

	/** Reads the node status of the entry, which gives its MAC address. */
	public static void a(g_2 entry) throws UnknownHostException {
		entry.o = entry.address.getMacAddress();
		entry.n = true;
	}

	/** Sets the WINS servers (comma separated IPs); empty keeps broadcast lookups. */
	public static void a(String wins) {
		if (wins != null && !wins.isEmpty()) {
			Config.setProperty("jcifs.netbios.wins", wins);
		}
	}

	public String f() {
		return address.getHostName();
	}
}
