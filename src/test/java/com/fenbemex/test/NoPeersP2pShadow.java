package com.fenbemex.test;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Wi-Fi Direct of a device with no peers in reach: Robolectric's WifiP2pManager shadow has no
 * requestPeers, which a device answers on the main looper, here with an empty list.
 * Registered for all tests in robolectric.properties.
 */
@Implements(WifiP2pManager.class)
public class NoPeersP2pShadow extends ShadowWifiP2pManager {

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(new WifiP2pDeviceList()));
	}
}
