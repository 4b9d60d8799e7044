package com.fenbemex.test;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The device's network here: Wi-Fi connected with 127.0.0.1/24, so that what the app computes from
 * its own address (LAN scans, Wake-on-LAN, the servers) stays on this machine's loopback
 * (127.0.0.0/8). Robolectric's default is a mobile connection without a Wi-Fi address.
 * The SMB library's NetBIOS client binds 127.0.0.1 and broadcasts to 127.0.0.255.
 */
public final class DeviceWifi {

	private DeviceWifi() {
	}

	public static void connect() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		// Addresses as Android gives them: the bytes in network order, lowest byte first.
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x00ffffff;
		shadowOf(wifi).setDhcpInfo(dhcp);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		jcifs.Config.setProperty("jcifs.netbios.laddr", "127.0.0.1");
		jcifs.Config.setProperty("jcifs.netbios.baddr", "127.0.0.255");
		// names only through DNS, which reads the hosts file here; servers are named by IP literals
		jcifs.Config.setProperty("jcifs.resolveOrder", "DNS");
	}
}
