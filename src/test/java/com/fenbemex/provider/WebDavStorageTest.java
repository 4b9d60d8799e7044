package com.fenbemex.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * WebDAV storage against Debian's apache2 (installed by .ci/run) with dav and dav_fs on
 * 127.0.0.1: the share is /dav behind Basic auth. Its workers run as www-data, so the folders are
 * open to all.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavStorageTest {

	private Process httpd;

	/** Serves a share holding a.txt and docs/ at /dav; gives the share's folder. */
	private File start(int[] port) throws Exception {
		File dir = Files.createTempDirectory("httpd").toFile();
		File folder = RemoteShare.fill(new File(dir, "www/dav"));
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port[0] = free.getLocalPort();
		}
		byte[] sha = MessageDigest.getInstance("SHA-1").digest("secret".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "users").toPath(), ("tester:{SHA}" + Base64.getEncoder().encodeToString(sha) + "\n").getBytes(StandardCharsets.UTF_8));
		StringBuilder conf = new StringBuilder("ServerRoot " + dir + "\nServerName 127.0.0.1\nListen 127.0.0.1:" + port[0] + "\n"
				+ "PidFile " + dir + "/httpd.pid\nErrorLog " + dir + "/error.log\nUser www-data\nGroup www-data\n");
		for (String module : new String[] { "mpm_event", "authn_core", "authn_file", "authz_core", "authz_user", "auth_basic", "dav", "dav_fs" }) {
			conf.append("LoadModule ").append(module).append("_module /usr/lib/apache2/modules/mod_").append(module).append(".so\n");
		}
		conf.append("DavLockDB " + dir + "/davlock\nDocumentRoot " + dir + "/www\n<Directory " + folder + ">\nDav On\nAuthType Basic\n"
				+ "AuthName dav\nAuthUserFile " + dir + "/users\nRequire valid-user\n</Directory>\n");
		Files.write(new File(dir, "httpd.conf").toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
		try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(dir.toPath())) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) all::iterator) {
				Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwxrwxrwx"));
			}
		}
		httpd = new ProcessBuilder("apache2", "-f", dir + "/httpd.conf", "-DFOREGROUND").redirectErrorStream(true)
				.redirectOutput(new File(dir, "out")).start();
		RemoteShare.awaitPort(port[0], "apache2");
		return folder;
	}

	@After
	public void stop() throws Exception {
		if (httpd != null) {
			httpd.destroy();
			httpd.waitFor();
		}
	}

	@Test
	public void webdavJobs() throws Exception {
		int[] port = new int[1];
		File folder = start(port);
		String root = "webdav://127.0.0.1:" + port[0] + "/dav";
		CloudService fs = RemoteShare.add(root, "tester", "secret", "");
		assertTrue(fs instanceof HttpOptionsProvider);
		RemoteShare.runJobs(fs, root, folder);
	}

	@Test
	public void wrongPasswordListsNothing() throws Exception {
		int[] port = new int[1];
		start(port);
		String root = "webdav://127.0.0.1:" + port[0] + "/dav";
		com.fenbemex.activities.BrowseActivity activity = RemoteShare.browse();
		RemoteShare.wrongPassword(RemoteShare.add(root, "tester", "wrong", ""), root);
		RemoteShare.refusedOnScreen(activity, root);
	}

	@Test
	public void addressWithTheUserBeforeTheHost() throws Exception {
		int[] port = new int[1];
		start(port);
		String root = "webdav://tester:secret@127.0.0.1:" + port[0] + "/dav";
		CloudService fs = RemoteShare.add(root, "tester", "secret", "");
		assertEquals(java.util.List.of("a.txt", "docs/"), RemoteShare.names(fs, root));
		assertArrayEquals(RemoteShare.A, RemoteShare.read(fs.getItemMetadata(root + "/a.txt")));
	}
}
