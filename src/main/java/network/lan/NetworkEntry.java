package network.lan;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

/** One IPv4 address of this device with its prefix, interface MAC and default gateway. */
public final class NetworkEntry {
	public final String address;
	public final int prefixLength;
	/** The interface's default gateway, "" when there is none. */
	public final String gateway;
	/** The interface's MAC as "AA:BB:...", null when unknown. */
	public String macAddress;

	public NetworkEntry(String address, String prefixLength) {
		this.address = address;
		this.prefixLength = Integer.parseInt(prefixLength);
		String name = null;
		try {
			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(address));
			if (ni != null) {
				name = ni.getName();
				byte[] mac = ni.getHardwareAddress();
				if (mac != null) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xff));
					}
					macAddress = sb.toString();
				}
			}
		} catch (IOException e) {
			// unknown interface: no MAC
		}
		this.gateway = name != null ? defaultGateway(name) : "";
	}

	// The default route of the interface in /proc/net/route: Iface, Destination, Gateway (hex, little endian)
	private static String defaultGateway(String iface) {
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/net/route"))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] cols = line.trim().split("\\s+");
				if (cols.length >= 3 && cols[0].equals(iface) && cols[1].equals("00000000")) {
					long g = Long.parseLong(cols[2], 16);
					return (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >> 24) & 0xff);
				}
			}
		} catch (IOException | NumberFormatException e) {
			// no readable routing table
		}
		return "";
	}
}
