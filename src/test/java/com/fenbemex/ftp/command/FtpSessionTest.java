package com.fenbemex.ftp.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The built-in FTP server shares one folder: login, listing, download, upload, and nothing outside it. */
@RunWith(RobolectricTestRunner.class)
public class FtpSessionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void servesTheRootFolderOnly() throws Exception {
		File root = tmp.newFolder("share");
		Files.write(new File(root, "a.txt").toPath(), "hello ftp".getBytes(StandardCharsets.UTF_8));
		new File(root, "sub").mkdir();
		Files.write(tmp.newFile("secret.txt").toPath(), "outside".getBytes(StandardCharsets.UTF_8));
		FtpConfig.rootDir = root.getPath();
		FtpConfig.username = "user";
		FtpConfig.password = "pw";

		ServerSocket listen = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					new FtpSession(listen.accept()).start();
				}
			} catch (IOException closed) {
				// test over
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();

		FTPClient ftp = new FTPClient();
		ftp.setDefaultTimeout(10000);
		try {
			ftp.connect(InetAddress.getLoopbackAddress(), listen.getLocalPort());
			assertEquals(530, ftp.sendCommand("LIST"));
			assertFalse(ftp.login("user", "wrong"));
			assertTrue(ftp.login("user", "pw"));
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			assertEquals("/", ftp.printWorkingDirectory());

			Map<String, FTPFile> listed = new HashMap<>();
			for (FTPFile f : ftp.listFiles()) {
				listed.put(f.getName(), f);
			}
			assertEquals(2, listed.size());
			assertTrue(listed.get("sub").isDirectory());
			assertEquals(9, listed.get("a.txt").getSize());

			ByteArrayOutputStream got = new ByteArrayOutputStream();
			assertTrue(ftp.retrieveFile("a.txt", got));
			assertEquals("hello ftp", got.toString("UTF-8"));
			got.reset();
			ftp.setRestartOffset(6);
			assertTrue(ftp.retrieveFile("/a.txt", got));
			assertEquals("ftp", got.toString("UTF-8"));

			assertTrue(ftp.changeWorkingDirectory("sub"));
			assertEquals("/sub", ftp.printWorkingDirectory());
			byte[] upload = { 0, 1, 2, (byte) 0xff };
			assertTrue(ftp.storeFile("up.bin", new ByteArrayInputStream(upload)));
			assertArrayEquals(upload, Files.readAllBytes(new File(root, "sub/up.bin").toPath()));
			assertTrue(ftp.rename("up.bin", "/moved.bin"));
			assertTrue(new File(root, "moved.bin").isFile());

			// paths that lead out of the shared folder are refused
			assertFalse(ftp.retrieveFile("../../secret.txt", new ByteArrayOutputStream()));
			assertEquals(550, ftp.getReplyCode());
			assertFalse(ftp.changeWorkingDirectory("/.."));
			assertEquals("/sub", ftp.printWorkingDirectory());
		} finally {
			ftp.disconnect();
			listen.close();
		}
	}
}
