package com.fenbemex.provider;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SFTP and SCP storage against Apache MINA sshd on 127.0.0.1: password login, the share as the virtual root. */
@RunWith(RobolectricTestRunner.class)
public class SftpStorageTest {

	private SshServer server;

	private int start(File folder) throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
		server.setFileSystemFactory(new VirtualFileSystemFactory(folder.toPath()));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setCommandFactory(new ScpCommandFactory());
		server.start();
		return server.getPort();
	}

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop(true);
		}
	}

	private void jobs(String scheme) throws Exception {
		File folder = RemoteShare.fill(Files.createTempDirectory("sftp").toFile());
		String root = scheme + "://127.0.0.1:" + start(folder);
		CloudService fs = RemoteShare.add(root, "tester", "secret", "");
		assertTrue(fs instanceof SftpFileSystem);
		RemoteShare.runJobs(fs, root, folder);
	}

	@Test
	public void sftpJobs() throws Exception {
		jobs("sftp");
	}

	@Test
	public void scpJobs() throws Exception {
		jobs("scp");
	}

	@Test
	public void wrongPasswordListsNothing() throws Exception {
		File folder = RemoteShare.fill(Files.createTempDirectory("sftp").toFile());
		String root = "sftp://127.0.0.1:" + start(folder);
		RemoteShare.wrongPassword(RemoteShare.add(root, "tester", "wrong", ""), root);
	}
}
