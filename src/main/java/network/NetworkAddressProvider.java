package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.util.CommonUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The device's own network address and connection state: the Wi-Fi address and prefix that
 * Android's WifiManager reports, and small address and MAC helpers for the LAN scanner, the
 * Wake-on-LAN task and the FTP, HTTP and TCP servers.
 */
public final class NetworkAddressProvider {

	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern IPV6 = Pattern.compile("\\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%[\\w.]+)?\\]?");

	private NetworkAddressProvider() {
	}

	/**
	 * The Wi-Fi address with its prefix length ({address, prefix}), as the device's Wi-Fi has
	 * them, or none without a Wi-Fi address; the names are not looked at.
	 */
	public static String[][] getInterfaceAddresses(String[] names) {
		String ip = getIpAddress();
		if (ip == null) {
			return new String[0][];
		}
		WifiManager wm = wifiManager();
		int netmask = wm.getDhcpInfo() != null ? wm.getDhcpInfo().netmask : 0;
		return new String[][] { { ip, String.valueOf(netmask != 0 ? Integer.bitCount(netmask) : 24) } };
	}

	/** The Wi-Fi address mapped to its interface name, empty without one. */
	public static Map<String, String> getInterfaceAddresses() {
		Map<String, String> out = new LinkedHashMap<>();
		String ip = getIpAddress();
		if (ip != null) {
			out.put(ip, "wlan0");
		}
		return out;
	}

	/** The Wi-Fi address, or null. */
	public static String getAddress(String[] names) {
		return getIpAddress();
	}

	public static String getLocalAddress(String[] names) {
		return getAddress(names);
	}

	public static String getLocalIp(String[] names) {
		return getAddress(names);
	}

	/** The device's Wi-Fi address (WifiManager's connection info), or null when it has none. */
	public static String getIpAddress() {
		WifiManager wm = wifiManager();
		int ip = wm != null && wm.getConnectionInfo() != null ? wm.getConnectionInfo().getIpAddress() : 0;
		if (ip == 0) {
			return null;
		}
		// The int holds the address's bytes in network order, lowest byte first.
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
	}

	private static WifiManager wifiManager() {
		Context context = CommonUtils.appContext;
		return context != null ? (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) : null;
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
}
