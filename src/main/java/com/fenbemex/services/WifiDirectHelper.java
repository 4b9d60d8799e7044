/*
 * Static helper for Wi-Fi Direct that keeps one shared WifiP2pManager channel, lists peers,
 * connects to a chosen peer by MAC address and tears the group down. Each public operation first
 * checks isWifiDirectReady (API 16 or later and a P2P system service), then gets a channel through
 * initChannel; discoverPeers always recreates it and connect reuses it. Results arrive
 * asynchronously on the main looper through PeersListener and ConnectListener. disconnect removes
 * the group, cancels any pending connect and clears the channel, so the next call starts with a
 * fresh one.
 */
package com.fenbemex.services;

import app.util.AndroidVersion;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;
import network.NetworkAddressProvider;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class WifiDirectHelper {

    /**
     * Shared by every manager call; null until initChannel succeeds, and null again after
     * disconnect or a failed initialize.
     */
    private static WifiP2pManager.Channel channel;

    private static String statusText = "";
    private static String errorText = "";
    private static String deviceText = "";

    /**
     * Returns the channel, creating one when there is none or when forceRecreate is set. An
     * existing channel is first torn down through disconnect, which also nulls the field. Any
     * throwable during creation leaves the field null. When Wi-Fi Direct is not ready, the current
     * value is returned unchanged.
     */
    private static WifiP2pManager.Channel initChannel(boolean forceRecreate) {
        if (isWifiDirectReady()) {
            if (channel == null || forceRecreate) {
                try {
                    WifiP2pManager manager = getManager();
                    if (manager != null) {
                        if (channel != null) {
                            disconnect();
                        }
                        // Uses the app context and the main looper, so later callbacks arrive on
                        // the main thread. The disconnect listener only logs and does not clear
                        // the field.
                        channel = manager.initialize(CommonUtils.context, CommonUtils.context.getMainLooper(),
                                () -> DebugLog.logDebugTag("WIFI_DIRECT", "Channel disconnected."));
                    }
                } catch (Throwable th) {
                    channel = null;
                }
            }
        }
        return channel;
    }

    /**
     * Asks the framework for its current peer list and passes it to the listener as ListItems,
     * forcing a fresh channel on every call. Nothing is delivered when Wi-Fi Direct is not ready
     * or the channel cannot be made. A thrown error disconnects.
     */
    public static void discoverPeers(final PeersListener listener) {
        if (!isWifiDirectReady() || initChannel(true) == null) {
            return;
        }

        try {
            WifiP2pManager manager = getManager();
            if (manager != null) {
                manager.requestPeers(channel,
                        wifiP2pDeviceList -> {
                            // With a null listener the result is dropped. A null device list still
                            // produces a callback, with an empty list.
                            if (listener != null) {
                                List<ListItem> peers = new ArrayList();
                                if (wifiP2pDeviceList != null) {
                                    for (WifiP2pDevice device : wifiP2pDeviceList
                                            .getDeviceList()) {
                                        DebugLog.logDebugFormat("WIFI_DIRECT", "WIFI_DIRECT",
                                                device.deviceName + " > " + device.deviceAddress
                                                        + ((device.isGroupOwner() ? " [GroupOwner]"
                                                        : "")));
                                        // Group owners are logged but left out of the list. Each
                                        // item holds the device name, the address, and an extra
                                        // array with the address twice followed by the tag
                                        // "DIRECT".
                                        if (!device.isGroupOwner()) {
                                            peers.add(new ListItem(0, null,
                                                    device.deviceName, device.deviceAddress,
                                                    new Object[]{device.deviceAddress,
                                                            device.deviceAddress, "DIRECT"}));
                                        }
                                    }
                                }
                                listener.onPeersFound(peers);
                            }
                        });
            }
        } catch (Throwable th) {
            disconnect();
        }
    }

    /**
     * Connects to the peer with the given MAC address, reusing the existing channel if there is
     * one. On success it queries the connection info and reports the group owner's host address.
     * This device must end up as a client with a known owner address; any other outcome goes to
     * onError. A thrown error is logged and the channel is recreated.
     */
    public static void connect(String mac, final ConnectListener listener) {
        if (!isWifiDirectReady() || initChannel(false) == null) {
            return;
        }
        try {
            WifiP2pManager manager = getManager();
            if (manager != null) {
                WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = mac;
                manager.connect(channel, config, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        manager.requestConnectionInfo(channel, info -> {
                            if (listener != null) {
                                // Three cases fail here: there is no info, this device became
                                // group owner, or the owner address is unknown. Being owner yields
                                // code 50, which reads "GROUP OWNER". The other two cases yield
                                // 12346, which matches none of the framework constants and so
                                // reads as the unknown text followed by " (12346)".
                                if (info == null || info.isGroupOwner
                                        || info.groupOwnerAddress == null) {
                                    boolean isGroupOwner =
                                            info != null && info.isGroupOwner;
                                    int failureReason =
                                            isGroupOwner ? 50 : 12346;
                                    listener.onError(failureReason == WifiP2pManager.BUSY
                                            ? ResourceHelper.getText(R.string.busy)
                                            : failureReason == WifiP2pManager.ERROR
                                                    ? ResourceHelper.getText(R.string.failed)
                                                    : failureReason == WifiP2pManager.NO_SERVICE_REQUESTS
                                                            ? "NO SERVICE REQUESTS"
                                                            : failureReason == WifiP2pManager.P2P_UNSUPPORTED
                                                                    ? ResourceHelper.getText(R.string.not_supported)
                                                                    : failureReason ==
                                                                      50
                                                                            ? "GROUP OWNER"
                                                                            : ResourceHelper.getText(R.string.unknown) +
                                                                                    " (" +
                                                                                    failureReason + ")");
                                    return;
                                }
                                // The owner's address is passed on as a textual IP from
                                // getHostAddress.
                                listener.onConnected(info.groupOwnerAddress.getHostAddress());
                            }
                        });
                    }

                    @Override
                    public void onFailure(int reason) {
                        // BUSY, ERROR, NO_SERVICE_REQUESTS and P2P_UNSUPPORTED get fixed labels
                        // and 50 reads "GROUP OWNER". Any other code becomes the unknown text with
                        // the code in parentheses; reason 7, for example, yields the unknown
                        // string followed by " (7)".
                        listener.onError(reason == WifiP2pManager.BUSY
                                ? ResourceHelper.getText(R.string.busy)
                                : reason == WifiP2pManager.ERROR
                                        ? ResourceHelper.getText(R.string.failed)
                                        : reason == WifiP2pManager.NO_SERVICE_REQUESTS
                                                ? "NO SERVICE REQUESTS"
                                                : reason == WifiP2pManager.P2P_UNSUPPORTED
                                                        ? ResourceHelper.getText(R.string.not_supported)
                                                        : reason == 50
                                                                ? "GROUP OWNER"
                                                                : ResourceHelper.getText(R.string.unknown) +
                                                                        " (" +
                                                                        reason + ")");
                    }
                });
            }
        } catch (Throwable th) {
            DebugLog.logDebugFormat("WIFI_DIRECT", "WIFI_DIRECT", PathUtils.getErrorMessage(th));
            // Rebuilds the channel so the next call starts fresh.
            initChannel(true);
        }
    }

    /**
     * True when findP2pInterface finds a match.
     */
    public static boolean hasP2pInterface() {
        return findP2pInterface() != null;
    }

    /**
     * Returns the first key in NetworkAddressProvider's map whose value starts with "p2p" after
     * lower-casing. When several keys match, the map's iteration order decides which is returned.
     * Returns null when Wi-Fi Direct is not ready, when nothing matches or when the scan throws.
     */
    static String findP2pInterface() {
        if (isWifiDirectReady() && getManager() != null) {
            try {
                Map<String, String> interfaces = NetworkAddressProvider.getInterfaceAddresses();
                for (String iface : interfaces.keySet()) {
                    if (interfaces.get(iface).toLowerCase().startsWith("p2p")) {
                        return iface;
                    }
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Sends requests to remove the current group and to cancel any pending connect, and logs each
     * outcome when it arrives. Throwables from sending either request are ignored. The field is
     * nulled afterwards whether or not anything was sent, so initChannel will build a new channel.
     */
    public static void disconnect() {
        if (isWifiDirectReady() && channel != null) {
            WifiP2pManager manager = getManager();
            if (manager != null) {
                try {
                    manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onFailure(int reason) {
                            DebugLog.logDebugTag("WIFI_DIRECT", "Clearing Local Group failed > " +
                                    (reason == WifiP2pManager.BUSY ? ResourceHelper.getText(R.string.busy)
                                            : reason == WifiP2pManager.ERROR
                                                    ? ResourceHelper.getText(R.string.failed)
                                                    : reason == WifiP2pManager.NO_SERVICE_REQUESTS
                                                            ? "NO SERVICE REQUESTS"
                                                            : reason == WifiP2pManager.P2P_UNSUPPORTED
                                                                    ? ResourceHelper.getText(R.string.not_supported)
                                                                    : reason == 50
                                                                            ? "GROUP OWNER"
                                                                            : ResourceHelper.getText(R.string.unknown) +
                                                                                    " (" +
                                                                                    reason + ")"));
                        }

                        @Override
                        public void onSuccess() {
                            DebugLog.logDebugTag("WIFI_DIRECT", "Cleared Local Group.");
                        }
                    });
                } catch (Throwable th) {
                }
                // Sits in its own try, so it still runs when removeGroup threw.
                try {
                    manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            DebugLog.logDebugTag("WIFI_DIRECT", "Cancel channel > success.");
                        }

                        @Override
                        public void onFailure(int reason) {
                            DebugLog.logDebugTag("WIFI_DIRECT", "Cancel channel failed. > " +
                                    (reason == WifiP2pManager.BUSY ? ResourceHelper.getText(R.string.busy)
                                            : reason == WifiP2pManager.ERROR
                                                    ? ResourceHelper.getText(R.string.failed)
                                                    : reason == WifiP2pManager.NO_SERVICE_REQUESTS
                                                            ? "NO SERVICE REQUESTS"
                                                            : reason == WifiP2pManager.P2P_UNSUPPORTED
                                                                    ? ResourceHelper.getText(R.string.not_supported)
                                                                    : reason == 50
                                                                            ? "GROUP OWNER"
                                                                            : ResourceHelper.getText(R.string.unknown) +
                                                                                    " (" +
                                                                                    reason + ")"));
                        }
                    });
                } catch (Throwable th2) {
                }
            }
        }
        channel = null;
    }


    /**
     * The system service is looked up again on each call.
     */
    private static boolean isWifiDirectReady() {
        return AndroidVersion.atLeastSdk16() && getManager() != null;
    }

    /**
     * Receives the peers from discoverPeers; group owners are excluded and the list may be empty.
     */
    public static interface PeersListener {
        void onPeersFound(List<ListItem> list);
    }

    /**
     * getSystemService returns null where the P2P service is not available, and callers check for
     * that.
     */
    private static WifiP2pManager getManager() {
        return (WifiP2pManager) CommonUtils.context.getSystemService(Context.WIFI_P2P_SERVICE);
    }

    /**
     * onConnected receives the group owner's host address; onError receives text ready for
     * display.
     */
    public static interface ConnectListener {
        void onConnected(String groupOwnerAddress);

        void onError(String reason);
    }
}
