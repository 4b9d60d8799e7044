/*
 * Stand-in for the SMB 1 library's host address (jcifs.UniAddress: DNS or NetBIOS); hands on to
 * jcifs 1.3.
 */
package k;

import java.net.UnknownHostException;

import jcifs.UniAddress;

public final class b_2 {
	private final UniAddress address;

	private b_2(UniAddress address) {
		this.address = address;
	}

	/** Every address of the host, looked up by DNS or NetBIOS. */
	public static b_2[] a(String host, boolean netbiosName) throws UnknownHostException {
		UniAddress[] all = UniAddress.getAllByName(host, netbiosName);
		b_2[] out = new b_2[all.length];
		for (int i = 0; i < all.length; i++) {
			out[i] = new b_2(all[i]);
		}
		return out;
	}

	public String c() {
		return address.getHostAddress();
	}
}
