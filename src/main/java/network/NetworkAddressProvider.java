package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.util.CommonUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The device's own network addresses and connection state: IPv4 addresses of the interfaces that
 * are up (optionally only the named ones), the Wi-Fi address, and small address and MAC helpers
 * for the LAN scanner, the Wake-on-LAN task and the FTP, HTTP and TCP servers.
 */
public final class NetworkAddressProvider {

	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern IPV6 = Pattern.compile("\\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%[\\w.]+)?\\]?");

	private NetworkAddressProvider() {
	}

	/**
	 * IPv4 addresses with their prefix lengths ({address, prefix}) of the interfaces that are up
	 * and not loopback; with names given only those interfaces count.
	 */
	public static String[][] getInterfaceAddresses(String[] names) {
		List<String[]> out = new ArrayList<>();
		for (NetworkInterface ni : upInterfaces(names)) {
			for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
				if (ia.getAddress() instanceof Inet4Address) {
					out.add(new String[] { ia.getAddress().getHostAddress(), String.valueOf(ia.getNetworkPrefixLength()) });
				}
			}
		}
		return out.toArray(new String[0][]);
	}

	/** Each IPv4 address of an interface that is up, mapped to its interface name. */
	public static Map<String, String> getInterfaceAddresses() {
		Map<String, String> out = new LinkedHashMap<>();
		for (NetworkInterface ni : upInterfaces(null)) {
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				if (a instanceof Inet4Address) {
					out.put(a.getHostAddress(), ni.getName());
				}
			}
		}
		return out;
	}

	/** The first IPv4 address of an interface that is up (of the named ones, when given), or null. */
	public static String getAddress(String[] names) {
		String[][] table = getInterfaceAddresses(names);
		return table.length > 0 ? table[0][0] : null;
	}

	public static String getLocalAddress(String[] names) {
		return getAddress(names);
	}

	public static String getLocalIp(String[] names) {
		return getAddress(names);
	}

	/** The Wi-Fi address when Wi-Fi has one, else the first address of any interface, or null. */
	public static String getIpAddress() {
		Context context = CommonUtils.appContext;
		if (context != null) {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int ip = wm != null && wm.getConnectionInfo() != null ? wm.getConnectionInfo().getIpAddress() : 0;
			if (ip != 0) {
				return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
			}
		}
		return getAddress(null);
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static boolean isNetworkAvailable() {
		return isConnected(CommonUtils.appContext);
	}

	public static boolean isWifiConnected() {
		Context context = CommonUtils.appContext;
		ConnectivityManager cm = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Whether host is an IPv4 or IPv6 address literal (no name lookup). */
	public static boolean isIpAddress(String host) {
		return host != null && (IPV4.matcher(host).matches() || IPV6.matcher(host).matches());
	}

	/** The IPv4 address of "address" or "address:port", or null when it is not one. */
	public static String parseIp(String address) {
		if (address == null) {
			return null;
		}
		String ip = address.trim();
		int colon = ip.indexOf(':');
		if (colon >= 0) {
			ip = ip.substring(0, colon);
		}
		return IPV4.matcher(ip).matches() ? ip : null;
	}

	/** A MAC of 12 hex digits written with colons between the bytes, e.g. "001A2B3C4D5E" as "00:1A:2B:3C:4D:5E". */
	public static String formatMac(String mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length(); i += 2) {
			if (sb.length() > 0) {
				sb.append(':');
			}
			sb.append(mac, i, Math.min(i + 2, mac.length()));
		}
		return sb.toString();
	}

	/** The fields of a MAC written with ':' or '-' between the bytes. */
	public static String[] splitMac(String mac) {
		return mac.split("[:-]");
	}

	private static List<NetworkInterface> upInterfaces(String[] names) {
		List<NetworkInterface> out = new ArrayList<>();
		try {
			// Some Android versions give null rather than an empty list.
			Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			if (all == null) {
				return out;
			}
			for (NetworkInterface ni : Collections.list(all)) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				if (names != null && names.length > 0) {
					boolean named = false;
					for (String n : names) {
						named |= n.equals(ni.getName());
					}
					if (!named) {
						continue;
					}
				}
				out.add(ni);
			}
		} catch (SocketException e) {
			// no interfaces to report
		}
		return out;
	}
}
