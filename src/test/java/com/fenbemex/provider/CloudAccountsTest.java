package com.fenbemex.provider;

import static com.fenbemex.provider.RemoteShare.names;
import static com.fenbemex.provider.RemoteShare.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.UriRecord;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.AuthDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.dialog.LoginDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.http.CloudProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.RestUtil;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.R;
import com.fenbemex.test.Screen;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Cloud accounts through the file system the browse screen resolves their address to, against the
 * cloud stand-in (stubs/cloud-server) on 127.0.0.1, which the cloud_server setting points every
 * cloud host at: the web sign-in, then listing, reading, uploading, a new folder, renaming and
 * deleting, each seen in the stand-in's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {

	private static final String USER = "user@example.com";
	private static final byte[] A = "hello from the cloud\n".getBytes(StandardCharsets.UTF_8);

	private Process server;
	private File served;

	/** The stand-in on a free port of 127.0.0.1, its access tokens living lifetime seconds. */
	private void start(int lifetime) throws Exception {
		served = Files.createTempDirectory("cloud").toFile();
		server = new ProcessBuilder("python3", new File("stubs/cloud-server/server.py").getAbsolutePath(), served.getPath(), "0",
				String.valueOf(lifetime)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String base = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
		System.setProperty("cloud.server", base);
	}

	@Before
	public void setUp() throws Exception {
		AppImpl.storages.refresh();
		start(3600);
	}

	@After
	public void stop() {
		System.clearProperty("cloud.server");
		server.destroy();
	}

	/** Docs/a.txt in the service's folder of the stand-in. */
	private File fill(String service) throws Exception {
		File folder = new File(served, service);
		new File(folder, "Docs").mkdirs();
		Files.write(new File(folder, "Docs/a.txt").toPath(), A);
		return folder;
	}

	/** What SAVE of "Add storage" stores for the address, and the file system it opens. */
	private static UriRecord add(String address) {
		// Robolectric keeps the records of earlier tests in memory
		AppImpl.uriDatabase.removeEntry(address, 14);
		UriRecord record = new UriRecord();
		record.typeId = 14;
		record.uri = Uri.parse(address);
		record.setKindLabel("", "");
		record = AppImpl.uriDatabase.insertUri(record);
		ArchiveResolver.invalidate(record.uri);
		return record;
	}

	/**
	 * The web sign-in as the login dialog runs it: its page (the browser follows the service's
	 * redirect to the callback), the code turned into credentials, kept in the record as its
	 * key and secret; the file system then opens with them.
	 */
	private static CloudService signIn(String address) throws Exception {
		UriRecord record = add(address);
		CloudProvider provider = ArchiveResolver.resolve(address, true).getSettings();
		// a browser drops tabs and line breaks from an address, and escapes its spaces
		HttpURLConnection page = (HttpURLConnection) new URL(RestUtil.route(provider.getAuthToken()).replaceAll("[\t\n\r]", "")
				.replace(" ", "%20")).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String callback = page.getHeaderField("Location");
		assertTrue(callback, callback.startsWith(provider.getCallbackUrl()) && provider.isCached(callback));
		Credentials credentials = provider.authenticate(callback, null);
		record.setKindLabel(credentials.key, credentials.secret);
		AppImpl.uriDatabase.saveUri(record, true);
		ArchiveResolver.invalidate(record.uri);
		return ArchiveResolver.resolve(address, true);
	}

	/**
	 * The sign-in of "Log in" on a storage that takes a user name and password, as its dialog runs
	 * it: the credentials they give, kept in the record; the file system then opens with them.
	 */
	private static CloudService logIn(String address, String password) throws Exception {
		UriRecord record = add(address);
		CloudProvider provider = ArchiveResolver.resolve(address, true).getSettings();
		Credentials credentials = provider.authenticate(USER, password);
		provider.login(null, credentials.key, credentials.secret);
		record.setKindLabel(credentials.key, credentials.secret);
		AppImpl.uriDatabase.saveUri(record, true);
		ArchiveResolver.invalidate(record.uri);
		return ArchiveResolver.resolve(address, true);
	}

	/**
	 * The jobs on the account at address, whose Docs folder is docs there and folder/Docs at the
	 * stand-in: list, read, copy out and in, new folder, rename, delete.
	 */
	private void jobs(String address, String service, String docs) throws Exception {
		File folder = fill(service);
		jobs(folder, signIn(address), address, docs, true);
	}

	private void jobs(File folder, CloudService fs, String address, String docs, boolean rename) throws Exception {
		String at = address + "/" + docs;
		assertTrue(names(fs, app.util.AppUtils.getParentPath(at)).contains("Docs/"));
		assertEquals(List.of("a.txt"), names(fs, at));

		// read a.txt, and copy it into local storage
		FileInfo a = fs.getItemMetadata(at + "/a.txt");
		assertNotNull(a);
		assertArrayEquals(A, read(a));
		File local = Files.createTempDirectory(Environment.getExternalStorageDirectory().toPath(), "local").toFile();
		assertNotNull(FileOperations.renameFile(a, new File(local, "a.txt").getPath()));
		assertArrayEquals(A, Files.readAllBytes(new File(local, "a.txt").toPath()));

		// upload a local file
		byte[] bytes = new byte[70000];
		new Random(7).nextBytes(bytes);
		File up = new File(local, "up.bin");
		Files.write(up.toPath(), bytes);
		assertNotNull(FileOperations.renameFile(ArchiveResolver.localFs.getItemMetadata(up.getPath()), at + "/up.bin"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "Docs/up.bin").toPath()));
		assertArrayEquals(bytes, read(fs.getItemMetadata(at + "/up.bin")));

		// new folder, rename, delete
		assertNotNull(fs.getItemByPath(at + "/Made", null));
		assertTrue(new File(folder, "Docs/Made").isDirectory());
		if (!rename) {
			// the client has no rename
			FileInfo uploaded = fs.getItemMetadata(at + "/up.bin");
			assertThrows(Exception.class, () -> fs.createFolder(uploaded, "moved.bin"));
			assertTrue(new File(folder, "Docs/up.bin").isFile());
			assertTrue(fs.getItemMetadata(at + "/up.bin").delete());
			assertTrue(fs.getItemMetadata(at + "/Made").delete());
			assertEquals(List.of("a.txt"), names(fs, at));
			assertFalse(new File(folder, "Docs/Made").exists());
			return;
		}
		fs.createFolder(fs.getItemMetadata(at + "/Made"), "Renamed");
		assertTrue(new File(folder, "Docs/Renamed").isDirectory());
		fs.createFolder(fs.getItemMetadata(at + "/up.bin"), "moved.bin");
		assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "Docs/moved.bin").toPath()));
		assertTrue(fs.getItemMetadata(at + "/moved.bin").delete());
		assertTrue(fs.getItemMetadata(at + "/Renamed").delete());
		assertEquals(List.of("a.txt"), names(fs, at));
		assertFalse(new File(folder, "Docs/moved.bin").exists());
		assertFalse(new File(folder, "Docs/Renamed").exists());
	}

	@Test
	public void anExpiredTokenIsRenewed() throws Exception {
		stop();
		start(1);
		fill("box");
		CloudService fs = signIn("https://www.box.com");
		assertEquals(List.of("Docs/"), names(fs, "https://www.box.com"));
		// the token that listing used has expired at the service: the client renews it first
		Thread.sleep(1500);
		assertEquals(List.of("a.txt"), names(fs, "https://www.box.com/Docs"));
	}

	@Test
	public void aRefusedTokenAsksToLogIn() throws Exception {
		FreshProcess.start();
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(10);
		fill("dropbox");
		UriRecord record = add("https://www.dropbox.com");
		record.setKindLabel("revoked", "1");
		AppImpl.uriDatabase.saveUri(record, true);
		activity.navigationHub.open(activity.getActiveGrid(), FileInfo.create(null, "https://www.dropbox.com", true));
		FreshProcess.settle(20);
		// the service refused the token: the screen asks to log in, and NEXT opens the sign-in page
		FormDialog login = (FormDialog) ShadowDialog.getLatestDialog();
		assertEquals("Log in", ((TextView) login.findViewById(R.id.dialog_title)).getText().toString());
		login.findViewById(R.id.ok).performClick();
		FreshProcess.settle(10);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
	}

	/** New → Add storage lists the storage types; DropBox's form holds its address, and SAVE lists the account in the drawer. */
	@Test
	public void addStorageOffersTheTypes() throws Exception {
		AppImpl.uriDatabase.removeEntry("https://www.dropbox.com", 14);
		FreshProcess.start();
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(10);
		Screen.tap("New");
		Screen.tap("Add storage");
		Screen.tap("DropBox");
		EditText address = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.network_server);
		assertEquals("https://www.dropbox.com", address.getText().toString());
		assertFalse(address.isEnabled());
		Screen.tap("SAVE");
		assertNotNull(AppImpl.uriDatabase.getUriIn("https://www.dropbox.com", 14));
		List<String> drawer = new ArrayList<>();
		for (int i = 0; i < activity.navigationHub.bookmarkList.getAdapter().getCount(); i++) {
			drawer.add(String.valueOf(((ListItem) activity.navigationHub.bookmarkList.getAdapter().getItem(i)).getLabel()));
		}
		assertTrue(drawer.toString(), drawer.contains("www.dropbox.com"));
	}

	@Test
	public void box() throws Exception {
		jobs("https://www.box.com", "box", "Docs");
	}

	@Test
	public void dropbox() throws Exception {
		jobs("https://www.dropbox.com", "dropbox", "Docs");
	}

	@Test
	public void drive() throws Exception {
		// the account's own files are one of three folders: Files, Shared with me, Trash
		jobs("https://drive.google.com", "drive", "Files/Docs");
	}

	@Test
	public void oneDrive() throws Exception {
		jobs("https://onedrive.live.com", "onedrive", "Docs");
	}

	@Test
	public void oneDriveBusiness() throws Exception {
		jobs("https://sharepoint.com", "onedriveb", "Docs");
	}

	@Test
	public void yandex() throws Exception {
		jobs("https://disk.yandex.com", "yandex", "Docs");
	}

	@Test
	public void cloudDrive() throws Exception {
		jobs("https://www.amazon.com", "clouddrive", "Docs");
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		for (String address : List.of("https://www.backblaze.com", "https://www.idrive.com", "https://www.mediafire.com",
				"https://www.sugarsync.com", "https://cloud.mail.ru", "https://mega.nz")) {
			assertThrows(address, Throwable.class, () -> logIn(address, "wrong"));
		}
		// the dialog says so and stays for another try
		FreshProcess.start();
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(10);
		add("https://www.sugarsync.com");
		AuthDialog dialog = new AuthDialog(activity, ArchiveResolver.resolve("https://www.sugarsync.com", true).getSettings(), credentials -> {
			throw new AssertionError("signed in");
		});
		dialog.show();
		List<EditText> inputs = new ArrayList<>();
		fields(dialog.getWindow().getDecorView(), inputs);
		inputs.get(0).setText(USER);
		inputs.get(1).setText("wrong");
		dialog.findViewById(R.id.ok).performClick();
		for (int i = 0; i < 50 && !"Failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())); i++) {
			FreshProcess.settle(1);
		}
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	private static void fields(View view, List<EditText> found) {
		if (view instanceof EditText) {
			found.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				fields(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	@Test
	public void backblaze() throws Exception {
		jobs(fill("backblaze"), logIn("https://www.backblaze.com", "secret"), "https://www.backblaze.com", "Docs", false);
	}

	@Test
	public void iDrive() throws Exception {
		jobs(fill("idrive"), logIn("https://www.idrive.com", "secret"), "https://www.idrive.com", "Docs", true);
	}

	@Test
	public void mediaFire() throws Exception {
		jobs(fill("mediafire"), logIn("https://www.mediafire.com", "secret"), "https://www.mediafire.com", "Docs", true);
	}

	@Test
	public void sugarSync() throws Exception {
		jobs(fill("sugarsync"), logIn("https://www.sugarsync.com", "secret"), "https://www.sugarsync.com", "Docs", true);
	}

	@Test
	public void mailRu() throws Exception {
		jobs(fill("mailru"), logIn("https://cloud.mail.ru", "secret"), "https://cloud.mail.ru", "Docs", true);
	}

	@Test
	public void mega() throws Exception {
		// the account's own files and its rubbish bin are the two top folders
		jobs(fill("mega"), logIn("https://mega.nz", "secret"), "https://mega.nz", "Files/Docs", true);
	}

	@Test
	public void megaDeletesAFolderOfTwoFiles() throws Exception {
		File folder = fill("mega");
		new File(folder, "Docs/Two").mkdirs();
		Files.write(new File(folder, "Docs/Two/b.txt").toPath(), A);
		Files.write(new File(folder, "Docs/Two/c.txt").toPath(), A);
		CloudService fs = logIn("https://mega.nz", "secret");
		assertTrue(fs.getItemMetadata("https://mega.nz/Files/Docs/Two").delete());
		assertFalse(new File(folder, "Docs/Two").exists());
		assertEquals(List.of("a.txt"), names(fs, "https://mega.nz/Files/Docs"));
	}

	@Test
	public void pCloud() throws Exception {
		jobs("https://my.pcloud.com", "pcloud", "Docs");
	}

	@Test
	public void hiDrive() throws Exception {
		jobs("https://www.free-hidrive.com", "hidrive", "Docs");
	}

	@Test
	public void meo() throws Exception {
		jobs("https://meocloud.pt", "meo", "Docs");
	}

	@Test
	public void baidu() throws Exception {
		jobs("https://pan.baidu.com", "baidu", "Docs");
	}

	@Test
	public void vDisk() throws Exception {
		jobs("https://vdisk.weibo.com", "vdisk", "Docs");
	}

	/** hubiC renames nothing; a file moves (copied, then deleted) into a folder. */
	@Test
	public void hubic() throws Exception {
		File folder = fill("hubic");
		CloudService fs = signIn("https://hubic.com");
		String at = "https://hubic.com/Docs";
		assertEquals(List.of("Docs/"), names(fs, "https://hubic.com"));
		assertEquals(List.of("a.txt"), names(fs, at));
		File local = Files.createTempDirectory(Environment.getExternalStorageDirectory().toPath(), "local").toFile();
		assertNotNull(FileOperations.renameFile(fs.getItemMetadata(at + "/a.txt"), new File(local, "a.txt").getPath()));
		assertArrayEquals(A, Files.readAllBytes(new File(local, "a.txt").toPath()));
		byte[] bytes = new byte[70000];
		new Random(7).nextBytes(bytes);
		Files.write(new File(local, "up.bin").toPath(), bytes);
		assertNotNull(FileOperations.renameFile(ArchiveResolver.localFs.getItemMetadata(new File(local, "up.bin").getPath()), at + "/up.bin"));
		assertArrayEquals(bytes, read(fs.getItemMetadata(at + "/up.bin")));
		assertNotNull(fs.getItemByPath(at + "/Made", null));
		assertTrue(new File(folder, "Docs/Made").isDirectory());
		fs.renameItem(fs.getItemMetadata(at + "/up.bin"), at + "/Made/up.bin", null);
		assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "Docs/Made/up.bin").toPath()));
		assertTrue(fs.getItemMetadata(at + "/Made/up.bin").delete());
		assertTrue(fs.getItemMetadata(at + "/Made").delete());
		assertEquals(List.of("a.txt"), names(fs, at));
	}

	@Test
	public void fourShared() throws Exception {
		// the account's own files are one of two folders: Files, Trash
		jobs("https://www.4shared.com", "forshared", "Files/Docs");
	}

	@Test
	public void fourSync() throws Exception {
		jobs("https://www.4sync.com", "forsync", "Files/Docs");
	}

	@Test
	public void aNameWithAnAmpersandIsUploadedWhole() throws Exception {
		for (String[] service : new String[][] { { "https://www.4sync.com", "forsync" }, { "https://www.4shared.com", "forshared" } }) {
			File folder = fill(service[1]);
			CloudService fs = signIn(service[0]);
			assertEquals(List.of("a.txt"), names(fs, service[0] + "/Files/Docs"));
			File local = Files.createTempDirectory(Environment.getExternalStorageDirectory().toPath(), "local").toFile();
			File up = new File(local, "R&D.txt");
			Files.write(up.toPath(), A);
			assertNotNull(FileOperations.renameFile(ArchiveResolver.localFs.getItemMetadata(up.getPath()), service[0] + "/Files/Docs/R&D.txt"));
			assertArrayEquals(service[0], A, Files.readAllBytes(new File(folder, "Docs/R&D.txt").toPath()));
		}
	}
}
