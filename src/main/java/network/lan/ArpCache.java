package network.lan;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/** The kernel's ARP table (/proc/net/arp). */
public final class ArpCache {

	/** The MAC of a neighbour as 12 upper-case hex digits, "" when the table has none. */
	public static String lookupMac(String ip) {
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/net/arp"))) {
			String line;
			while ((line = in.readLine()) != null) {
				// IP address, HW type, Flags, HW address, Mask, Device
				String[] cols = line.trim().split("\\s+");
				if (cols.length >= 4 && cols[0].equals(ip)) {
					return cols[3].replace(":", "").toUpperCase(Locale.US);
				}
			}
		} catch (IOException e) {
			// no readable table
		}
		return "";
	}
}
