package com.fenbemex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SMB 1 storage against Debian's samba (smbd, installed by .ci/run) on 127.0.0.1 with a port of
 * its own, no NetBIOS and one share; the login is this machine's user with a password of the
 * server's own account file. jcifs takes IP literals and asks no name service. smbd runs in a
 * process group of its own: when it stops, it signals its whole group.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbStorageTest {

	private Process smbd;

	private int start(File folder) throws Exception {
		com.fenbemex.test.DeviceWifi.connect();
		File dir = Files.createTempDirectory("smbd").toFile();
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		StringBuilder conf = new StringBuilder("[global]\nserver role = standalone server\nserver min protocol = NT1\n"
				+ "ntlm auth = yes\ninterfaces = lo\nbind interfaces only = yes\ndisable netbios = yes\nsmb ports = " + port + "\n"
				+ "load printers = no\nprinting = bsd\nprintcap name = /dev/null\ndisable spoolss = yes\n"
				+ "passdb backend = tdbsam:" + dir + "/passdb.tdb\nlog file = " + dir + "/log\n");
		for (String d : new String[] { "lock directory", "state directory", "cache directory", "pid directory", "private dir", "ncalrpc dir" }) {
			File sub = new File(dir, d.replace(' ', '_'));
			sub.mkdir();
			conf.append(d).append(" = ").append(sub).append('\n');
		}
		conf.append("[share]\npath = ").append(folder).append("\nread only = no\n");
		File file = new File(dir, "smb.conf");
		Files.write(file.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
		Process passwd = new ProcessBuilder("smbpasswd", "-c", file.getPath(), "-a", "-s", System.getProperty("user.name"))
				.redirectErrorStream(true).start();
		passwd.getOutputStream().write("secret\nsecret\n".getBytes(StandardCharsets.UTF_8));
		passwd.getOutputStream().close();
		assertEquals(new String(passwd.getInputStream().readAllBytes()), 0, passwd.waitFor());
		smbd = new ProcessBuilder("smbd", "--foreground", "-s", file.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
		RemoteShare.awaitPort(port, "smbd");
		return port;
	}

	@After
	public void stop() throws Exception {
		if (smbd != null) {
			smbd.destroy();
			smbd.waitFor();
		}
	}

	@Test
	public void smbJobs() throws Exception {
		File folder = RemoteShare.fill(Files.createTempDirectory("smb").toFile());
		String root = "smb://127.0.0.1:" + start(folder) + "/share";
		CloudService fs = RemoteShare.add(root, System.getProperty("user.name"), "secret", "");
		assertTrue(fs instanceof SmbFileSystem);
		RemoteShare.runJobs(fs, root, folder);
	}

	@Test
	public void wrongPasswordListsNothing() throws Exception {
		File folder = RemoteShare.fill(Files.createTempDirectory("smb").toFile());
		String root = "smb://127.0.0.1:" + start(folder) + "/share";
		com.fenbemex.activities.BrowseActivity activity = RemoteShare.browse();
		RemoteShare.wrongPassword(RemoteShare.add(root, System.getProperty("user.name"), "wrong", ""), root);
		RemoteShare.refusedOnScreen(activity, root);
	}
}
