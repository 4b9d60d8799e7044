package com.fenbemex.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import app.util.WakeOnLanTask;

import com.fenbemex.AppImpl;
import com.fenbemex.UriRecord;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.test.DeviceWifi;
import com.fenbemex.test.FreshProcess;

import network.NetworkAddressProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's address comes from its Wi-Fi (127.0.0.1/24 here), and every target of the LAN
 * scans and of Wake-on-LAN follows from it. A guard sees each connection and datagram before it
 * leaves and refuses anything outside 127.0.0.0/8.
 */
@RunWith(RobolectricTestRunner.class)
public class LanScanTest {
	private final List<String> targets = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> refused = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		FreshProcess.start();
		AppImpl.init();
		DeviceWifi.connect();
	}

	@After
	public void tearDown() {
		System.setSecurityManager(null);
	}

	/** Sees every connect and datagram target; refuses those outside loopback. */
	@SuppressWarnings("removal")
	private void guard() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkConnect(String host, int port) {
				if (port < 0) {
					return;
				}
				targets.add(host + ":" + port);
				if (!host.startsWith("127.")) {
					refused.add(host + ":" + port);
					throw new SecurityException("outside loopback: " + host);
				}
			}
		});
	}

	private List<ListItem> scan(BaseScanner scanner, CountDownLatch done, List<ListItem> found) throws Exception {
		guard();
		scanner.start();
		for (int i = 0; i < 1800 && !done.await(100, TimeUnit.MILLISECONDS); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("the scan ends", 0, done.getCount());
		// A pause of the probe loop may let the last probe report the end early: wait for all.
		scanner.join(60000);
		for (int i = 0; i < 600 && scanner.group.activeCount() > 0; i++) {
			Thread.sleep(100);
		}
		System.setSecurityManager(null);
		assertEquals("nothing outside 127.0.0.0/8", Collections.emptyList(), refused);
		return found;
	}

	private BaseScanner.Listener collect(List<ListItem> found, CountDownLatch done) {
		return new BaseScanner.Listener() {
			@Override
			public void onPath(String path) {
			}

			@Override
			public void onItemFound(BaseScanner fs, ListItem li, int position) {
				found.add(li);
			}

			@Override
			public void onFinished(BaseScanner fs) {
				done.countDown();
			}
		};
	}

	private Set<String> targetsOn(int port) {
		Set<String> out = new TreeSet<String>();
		synchronized (targets) {
			for (String t : targets) {
				if (t.endsWith(":" + port)) {
					out.add(t.substring(0, t.lastIndexOf(':')));
				}
			}
		}
		return out;
	}

	private static Set<String> range(int from, int to) {
		Set<String> out = new TreeSet<String>();
		for (int i = from; i <= to; i++) {
			out.add("127.0.0." + i);
		}
		return out;
	}

	@Test
	public void addressComesFromWifi() {
		assertEquals("127.0.0.1", NetworkAddressProvider.getIpAddress());
		assertEquals("127.0.0.1", NetworkAddressProvider.getLocalIp(new String[0]));
		assertEquals("127.0.0.1", NetworkAddressProvider.getAddress(new String[] { "wlan0" }));
		assertArrayEquals(new String[][] { { "127.0.0.1", "24" } }, NetworkAddressProvider.getInterfaceAddresses(new String[0]));
		assertTrue(NetworkAddressProvider.isWifiConnected());
	}

	@Test
	public void deviceScannerFindsTheReceiver() throws Exception {
		assertArrayEquals(new String[][] { { "127.0.0.1", "24" } }, NetworkAddressProvider.getInterfaceAddresses(new String[0]));
		try (ServerSocket receiver = new ServerSocket()) {
			receiver.bind(new InetSocketAddress("127.0.0.2", 5225));
			Thread answer = new Thread(() -> {
				try (Socket s = receiver.accept()) {
					byte[] b = new byte[64];
					int n = s.getInputStream().read(b);
					if ("*model*".equals(new String(b, 0, n, StandardCharsets.UTF_8))) {
						s.getOutputStream().write("Tablet|arm64".getBytes(StandardCharsets.UTF_8));
					}
				} catch (Exception e) {
				}
			});
			answer.start();
			List<ListItem> found = new ArrayList<ListItem>();
			CountDownLatch done = new CountDownLatch(1);
			scan(new DeviceScanner(collect(found, done)), done, found);
			assertEquals(range(2, 254), targetsOn(5225));
			assertEquals(1, found.size());
			assertEquals("arm64", found.get(0).getLabel().toString());
			assertEquals("127.0.0.2  Tablet", found.get(0).getDescription().toString());
			assertEquals("127.0.0.2", found.get(0).getData(0));
		}
	}

	@Test
	public void subnetScannerNamesTheNetbiosHost() throws Exception {
		try (Socket probe = new Socket()) {
			probe.connect(new InetSocketAddress("127.0.0.2", 330), 1000);
			fail("TCP 330 must stay closed on loopback: its fallback looks host names up");
		} catch (java.net.ConnectException expected) {
		}
		Process responder = new ProcessBuilder("python3", new File("stubs/netbios/nodestatus.py").getAbsolutePath(), "127.0.0.2", "FILESERVER",
				"001122334455").redirectErrorStream(true).start();
		try {
			assertNotNull(new BufferedReader(new InputStreamReader(responder.getInputStream())).readLine());
			List<ListItem> found = new ArrayList<ListItem>();
			CountDownLatch done = new CountDownLatch(1);
			scan(new SubnetScanner(collect(found, done), "smb"), done, found);
			assertEquals(range(0, 255), targetsOn(137));
			assertEquals(1, found.size());
			assertEquals("FILESERVER", found.get(0).getLabel().toString());
			assertEquals("smb://127.0.0.2", found.get(0).getDescription().toString());
			assertEquals("001122334455", found.get(0).getData(0));
			assertEquals("127.0.0.255", found.get(0).getData(1));
		} finally {
			responder.destroy();
		}
	}

	private static void saveServer(String config) {
		UriRecord server = new UriRecord();
		server.typeId = 14;
		server.uri = Uri.parse("smb://127.0.0.2");
		server.setConfig(config);
		AppImpl.uriDatabase.insertUri(server);
	}

	@Test
	public void wakeOnLanSendsTheMagicPacket() throws Exception {
		saveServer("mac=001122334455\nwol=127.0.0.255:40009\n");
		try (DatagramSocket listener = new DatagramSocket(new InetSocketAddress("127.0.0.255", 40009))) {
			listener.setSoTimeout(5000);
			guard();
			new WakeOnLanTask("smb://127.0.0.2/share").run();
			System.setSecurityManager(null);
			assertEquals(Collections.singletonList("127.0.0.255:40009"), targets);
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			listener.receive(packet);
			assertEquals(102, packet.getLength());
			byte[] expected = new byte[102];
			byte[] mac = { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55 };
			java.util.Arrays.fill(expected, 0, 6, (byte) 0xff);
			for (int i = 6; i < 102; i += 6) {
				System.arraycopy(mac, 0, expected, i, 6);
			}
			assertArrayEquals(expected, java.util.Arrays.copyOf(packet.getData(), 102));
		}
	}

	@Test
	public void wakeOnLanRefusesAShortMac() throws Exception {
		saveServer("mac=00112233445\nwol=127.0.0.255:40009\n");
		guard();
		new WakeOnLanTask("smb://127.0.0.2").run();
		System.setSecurityManager(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Wrong MAC!", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), targets);
	}
}
