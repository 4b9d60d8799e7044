/*
 * Builds a Wake-on-LAN magic packet and sends it as one UDP datagram, returning the MAC joined
 * with colons. The MAC must split into at least six hex groups, each parsed to one byte.
 */
package app.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import network.NetworkAddressProvider;

public final class MagicPacketSender {

	static String sendWakeOnLan(String mac, String ip, int port) throws IOException {

		String[] macBytes = NetworkAddressProvider.splitMac(mac);

		byte[] bytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			bytes[i] = (byte) Integer.parseInt(macBytes[i], 16);
		}

		// Six 0xFF bytes plus sixteen copies of the 6-byte MAC give 6 + 16 × 6 = 102 bytes.
		byte[] bytesToSend = new byte[102];

		for (int i = 0; i < 6; i++) {
			bytesToSend[i] = (byte) 0xff;
		}

		for (int i = 6; i < bytesToSend.length; i += 6) {
			System.arraycopy(bytes, 0, bytesToSend, i, 6);
		}

		InetAddress ipAddr = InetAddress.getByName(ip);
		DatagramPacket datagramPacket = new DatagramPacket(bytesToSend, bytesToSend.length, ipAddr, port);

		// A fresh unbound socket is used for each send and closed right after.
		DatagramSocket socket = new DatagramSocket();

		socket.send(datagramPacket);

		socket.close();

		StringBuilder sb = new StringBuilder();

		sb.append(macBytes[0]).append(":");
		sb.append(macBytes[1]).append(":");
		sb.append(macBytes[2]).append(":");
		sb.append(macBytes[3]).append(":");
		sb.append(macBytes[4]).append(":");
		sb.append(macBytes[5]);

		return sb.toString();
	}
}
