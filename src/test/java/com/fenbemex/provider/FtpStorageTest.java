package com.fenbemex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FTP, FTPS and FTPES storage against Apache FtpServer on 127.0.0.1, with a self-signed key for TLS. */
@RunWith(RobolectricTestRunner.class)
public class FtpStorageTest {

	private FtpServer server;

	/** Serves folder to tester/secret on a free port of 127.0.0.1; with implicit or explicit TLS when asked. */
	private int start(File folder, Boolean implicitTls) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassiveExternalAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		if (implicitTls != null) {
			File keystore = new File(Files.createTempDirectory("ftps").toFile(), "key.jks");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-alias", "ftp", "-dname", "CN=127.0.0.1", "-validity", "2", "-keystore", keystore.getPath(), "-storetype", "JKS",
					"-storepass", "password", "-keypass", "password").inheritIO().start();
			assertEquals(0, keytool.waitFor());
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keystore);
			ssl.setKeystorePassword("password");
			listener.setSslConfiguration(ssl.createSslConfiguration());
			listener.setImplicitSsl(implicitTls);
		}
		factory.addListener("default", listener.createListener());
		org.apache.ftpserver.ftplet.UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		user.setHomeDirectory(folder.getPath());
		user.setAuthorities(List.of(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	private void jobs(String scheme, Boolean implicitTls) throws Exception {
		File folder = RemoteShare.fill(Files.createTempDirectory("ftp").toFile());
		String root = scheme + "://127.0.0.1:" + start(folder, implicitTls);
		CloudService fs = RemoteShare.add(root, "tester", "secret", "");
		assertTrue(fs instanceof FtpFileSystem);
		RemoteShare.runJobs(fs, root, folder);
	}

	@Test
	public void ftpJobs() throws Exception {
		jobs("ftp", null);
	}

	@Test
	public void ftpsJobs() throws Exception {
		jobs("ftps", true);
	}

	@Test
	public void ftpesJobs() throws Exception {
		jobs("ftpes", false);
	}

	@Test
	public void serverWhoseStartFolderHasAccentedLettersOpensThere() throws Exception {
		File folder = Files.createTempDirectory("ftp").toFile();
		RemoteShare.fill(new File(folder, "M\u00fasica"));
		String root = "ftp://127.0.0.1:" + start(folder, null);
		RemoteShare.add(root + "/M\u00fasica", "tester", "secret", "");
		com.fenbemex.UriRecord profile = com.fenbemex.AppImpl.serverProfiles.getProfile(root, 14);
		com.fenbemex.fileinfo.FileInfo start = com.fenbemex.NavigationHub.createItem(profile, null, false, true, true, null);
		assertEquals(root + "/M\u00fasica", start.path);
		assertEquals(List.of("a.txt", "docs/"), RemoteShare.names(start.provider, start.path));
	}

	@Test
	public void wrongPasswordListsNothing() throws Exception {
		File folder = RemoteShare.fill(Files.createTempDirectory("ftp").toFile());
		String root = "ftp://127.0.0.1:" + start(folder, null);
		RemoteShare.wrongPassword(RemoteShare.add(root, "tester", "wrong", ""), root);
	}
}
