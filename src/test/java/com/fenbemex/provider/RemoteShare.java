package com.fenbemex.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.fenbemex.AppImpl;
import com.fenbemex.UriRecord;
import com.fenbemex.fileinfo.FileInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A share on a local server, as the storage jobs meet it: a.txt and docs/b.txt in a temporary
 * folder the server serves; SAVE of "Add storage" (NetworkDialog's callback) stores the server,
 * and the browse screen resolves its address to a file system.
 */
final class RemoteShare {

	static final byte[] A = "hello from the share\n".getBytes(StandardCharsets.UTF_8);

	private RemoteShare() {
	}

	/** Fills folder with a.txt and docs/b.txt. */
	static File fill(File folder) throws Exception {
		new File(folder, "docs").mkdirs();
		Files.write(new File(folder, "a.txt").toPath(), A);
		Files.write(new File(folder, "docs/b.txt").toPath(), "inner\n".getBytes(StandardCharsets.UTF_8));
		return folder;
	}

	/** What SAVE does with the form (BookmarkSaveCallback): the server's record, then its file system. */
	static CloudService add(String address, String user, String password, String advanced) {
		// the address is kept as scheme and authority, its path as the "remote" setting
		Uri uri = Uri.parse(address);
		String token = ArchiveResolver.resolveNoCreate(address).getLinkToken(advanced);
		UriRecord record = new UriRecord();
		record.typeId = 14;
		record.uri = Uri.parse(uri.getScheme() + "://" + uri.getEncodedAuthority());
		record.setKindLabel(user, password);
		record.setConfig(uri.getPath().length() > 1 ? "remote=" + uri.getPath() + "\n" + token : token);
		AppImpl.uriDatabase.insertUri(record);
		ArchiveResolver.invalidate(record.uri);
		return ArchiveResolver.resolve(address, true);
	}

	/** Waits until the server started listens on port, at most 10 s. */
	static void awaitPort(int port, String server) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError(server + " did not start");
	}

	static List<String> names(CloudService fs, String folder) {
		List<String> names = new ArrayList<>();
		for (FileInfo item : fs.listFolder(folder)) {
			names.add(item.getName() + (item.remote ? "/" : ""));
		}
		java.util.Collections.sort(names);
		return names;
	}

	static byte[] read(FileInfo item) throws Exception {
		try (InputStream in = item.openStream(0)) {
			assertNotNull("no stream for " + item.path, in);
			return in.readAllBytes();
		}
	}

	/**
	 * The jobs on a share at root whose files lie in folder on the server's side: browse, open,
	 * copy from it and to it, new folder, rename (where the protocol has one), delete.
	 */
	static void runJobs(CloudService fs, String root, File folder) throws Exception {
		runJobs(fs, root, folder, true);
	}

	static void runJobs(CloudService fs, String root, File folder, boolean rename) throws Exception {
		// a folder of the device's storage
		com.fenbemex.AppImpl.storages.refresh();
		File local = Files.createTempDirectory(android.os.Environment.getExternalStorageDirectory().toPath(), "local").toFile();
		assertEquals(List.of("a.txt", "docs/"), names(fs, root));
		assertEquals(List.of("b.txt"), names(fs, root + "/docs"));

		FileInfo a = fs.getItemMetadata(root + "/a.txt");
		assertNotNull(a);
		assertArrayEquals(A, read(a));

		// copy a.txt into a local folder and a local file into the share: read through one, uploaded to the other
		File copied = new File(local, "a.txt");
		assertNotNull(FileOperations.renameFile(a, copied.getPath()));
		assertArrayEquals(A, Files.readAllBytes(copied.toPath()));
		File up = new File(local, "up.bin");
		byte[] bytes = new byte[70000];
		new java.util.Random(7).nextBytes(bytes);
		Files.write(up.toPath(), bytes);
		assertNotNull(FileOperations.renameFile(ArchiveResolver.localFs.getItemMetadata(up.getPath()), root + "/docs/up.bin"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "docs/up.bin").toPath()));

		// new folder, rename, delete
		assertNotNull(fs.getItemByPath(root + "/made", null));
		assertTrue(new File(folder, "made").isDirectory());
		FileInfo made = fs.getItemMetadata(root + "/made");
		assertTrue(made.remote);
		if (rename) {
			fs.createFolder(fs.getItemMetadata(root + "/a.txt"), "renamed.txt");
			assertArrayEquals(A, Files.readAllBytes(new File(folder, "renamed.txt").toPath()));
			assertFalse(new File(folder, "a.txt").exists());
		}
		assertTrue(fs.getItemMetadata(root + (rename ? "/renamed.txt" : "/a.txt")).delete());
		assertTrue(fs.getItemMetadata(root + "/made").delete());
		assertEquals(List.of("docs/"), names(fs, root));
		assertFalse(new File(folder, "made").exists());
	}

	/** A wrong password lists nothing: the listing fails with the login error that the screen shows. */
	static Throwable wrongPassword(CloudService fs, String root) {
		try {
			fs.listFolder(root);
		} catch (Exception e) {
			Throwable cause = e instanceof java.util.concurrent.ExecutionException ? e.getCause() : e;
			assertTrue(cause.toString(), cause instanceof errors.AuthException || cause instanceof errors.AuthException2);
			return cause;
		}
		throw new AssertionError("listed with a wrong password");
	}

	/** The browse screen, started before the server is added. */
	static com.fenbemex.activities.BrowseActivity browse() throws Exception {
		com.fenbemex.test.FreshProcess.start();
		com.fenbemex.activities.BrowseActivity activity = org.robolectric.Robolectric.buildActivity(com.fenbemex.activities.BrowseActivity.class).setup().get();
		com.fenbemex.test.FreshProcess.settle(10);
		return activity;
	}

	/** The browse screen opening the share with a wrong password: it lists nothing and says why, once. */
	static void refusedOnScreen(com.fenbemex.activities.BrowseActivity activity, String root) throws Exception {
		activity.navigationHub.openDirectory(activity.getActiveGrid(), root);
		com.fenbemex.test.FreshProcess.settle(30);
		assertEquals("Wrong user name or password", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount());
		assertEquals(root, activity.getActiveGrid().getIAdapter().currentDir);
		assertEquals(List.of(), com.fenbemex.test.Screen.names(activity));
	}
}
