package com.fenbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.activities.PreferenceActivity;
import com.fenbemex.activities.TextEditorActivity;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.Screen;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCombo;
import com.fenbemex.widgets.PageGridView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The archive jobs of the browse screen, through its item menu, its tasks list (paste) and the
 * dialogs they open: archive (with a key, in volumes), extract, editing a zip, password zips, the
 * VIEW intent of a zip, and the archive add-on for the other formats.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {
	private ActivityController<BrowseActivity> controller;
	private BrowseActivity activity;
	private File root;

	@Before
	public void start() throws Exception {
		FreshProcess.start();
		root = new File(Storages.getExternalStoragePath());
		new File(root, "Docs").mkdirs();
		Files.write(new File(root, "Docs/a.txt").toPath(), "alpha".getBytes());
		Files.write(new File(root, "Docs/b.txt").toPath(), "bravo".getBytes());
		zip(new File(root, "pack.zip"), "inner/one.txt", "one", "two.txt", "two");
	}

	/** A task's last refresh and toast run within the test that started it, not in the next one's set-up. */
	@After
	public void finish() throws Exception {
		FreshProcess.settle(20);
	}

	@Test
	public void archivesAFolderWithAKeyThatOpeningAnEntryAsksFor() throws Exception {
		launch(null);
		select("Docs");
		Dialog dialog = pick(R.id.menu_archive);
		assertEquals("Docs", ((EditText) dialog.findViewById(R.id.archive_name)).getText().toString());
		((EditText) dialog.findViewById(R.id.archive_key)).setText("pw");
		((EditText) dialog.findViewById(R.id.archive_key_reenter)).setText("pw");
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settle(20);
		open(root + "/Docs.zip/Docs");
		assertEquals(List.of("a.txt", "b.txt"), names());
		tap("a.txt");
		FreshProcess.settleUntil(() -> ShadowDialog.getLatestDialog() != dialog);
		Dialog wrong = ShadowDialog.getLatestDialog();
		((EditText) wrong.findViewById(R.string.enter_key)).setText("nope");
		wrong.findViewById(R.id.ok).performClick();
		FreshProcess.settle(10);
		assertEquals("Not supported", ShadowToast.getTextOfLatestToast());
		// the key kept doesn't read the file, so the next tap asks again
		tap("a.txt");
		FreshProcess.settleUntil(() -> ShadowDialog.getLatestDialog() != wrong);
		Dialog key = ShadowDialog.getLatestDialog();
		((EditText) key.findViewById(R.string.enter_key)).setText("pw");
		key.findViewById(R.id.ok).performClick();
		FreshProcess.settleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(TextEditorActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("alpha", new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath())));

		// its extract with a wrong key is refused, checked on the file inside its folder, and writes nothing
		open(root.getPath());
		select("Docs.zip");
		pick(R.id.menu_extract);
		open(root + "/Docs");
		ListView tasks = tasks();
		tasks.performItemClick(null, tasks.getCount() - 2, 0); // the newest task, above Clear
		FreshProcess.settle(10);
		Dialog extract = ShadowDialog.getLatestDialog();
		extract.findViewById(R.string.current_folder).performClick();
		((EditText) extract.findViewById(R.string.enter_key)).setText("nope");
		ShadowToast.reset();
		extract.findViewById(R.id.ok).performClick();
		FreshProcess.settle(20);
		assertEquals("Wrong key", ShadowToast.getTextOfLatestToast());
		assertTrue(extract.isShowing());
		assertFalse(new File(root, "Docs/Docs").exists());
	}

	@Test
	public void archiveInVolumesListsAgainAndKeepsItsEntries() throws Exception {
		byte[] big = new byte[200_000];
		new java.util.Random(3).nextBytes(big);
		Files.write(new File(root, "Docs/big.bin").toPath(), big);
		launch(null);
		select("Docs");
		Dialog dialog = pick(R.id.menu_archive);
		((EditText) dialog.findViewById(R.id.archive_split_length)).setText("64");
		((MiCombo) dialog.findViewById(R.id.archive_split_unit)).setSelection(0);
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settle(20);
		assertTrue(names().toString(), names().containsAll(List.of("Docs.z01", "Docs.z02", "Docs.z03", "Docs.zip")));

		open(root + "/Docs.zip/Docs");
		assertEquals(List.of("a.txt", "b.txt", "big.bin"), names());
		// Entries of a split archive are not removed.
		select("a.txt");
		pick(R.id.menu_delete).findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		ArchiveResolver.removeCache(root + "/Docs.zip");
		open(root + "/Docs.zip/Docs");
		assertEquals(List.of("a.txt", "b.txt", "big.bin"), names());
	}

	@Test
	public void extractsIntoASeparateOrTheCurrentFolderAndAsksOnAClash() throws Exception {
		launch(null);
		select("pack.zip");
		pick(R.id.menu_extract);
		open(root + "/Docs");
		paste(R.string.separate_folder);
		assertEquals("one", read(new File(root, "Docs/pack/inner/one.txt")));
		assertEquals("two", read(new File(root, "Docs/pack/two.txt")));
		assertTrue(names().contains("pack"));

		paste(R.string.current_folder);
		assertEquals("one", read(new File(root, "Docs/inner/one.txt")));
		assertEquals("two", read(new File(root, "Docs/two.txt")));

		paste(R.string.current_folder);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("File exists")));
		activity.navigationHub.getRunningTask().cancel();
	}

	@Test
	public void extractSkipsEntriesThatClimbOut() throws Exception {
		zip(new File(root, "evil.zip"), "../escaped.txt", "x", "ok.txt", "ok");
		launch(null);
		select("evil.zip");
		pick(R.id.menu_extract);
		open(root + "/Docs");
		paste(R.string.separate_folder);
		assertEquals("ok", read(new File(root, "Docs/evil/ok.txt")));
		assertFalse(new File(root, "Docs/escaped.txt").exists());
	}

	@Test
	public void aBrokenZipSaysSo() throws Exception {
		Files.write(new File(root, "bad.zip").toPath(), "no zip at all".getBytes());
		launch(null);
		open(root + "/bad.zip");
		assertEquals("The archive is corrupted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pastesDeletesAndMakesFoldersInsideAZip() throws Exception {
		launch(null);
		open(root + "/Docs");
		select("a.txt");
		pick(R.id.menu_copy);
		Screen.sendTo(root + "/pack.zip");
		open(root + "/pack.zip");
		select("two.txt");
		pick(R.id.menu_delete).findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		activity.navigationHub.createFolder(null, grid().getIAdapter().currentDir, args -> true);
		Dialog folder = ShadowDialog.getLatestDialog();
		((EditText) folder.findViewById(R.string.enter_name)).setText("made");
		folder.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		assertEquals(List.of("a.txt", "inner/one.txt", "made/"), entries(new File(root, "pack.zip")));
		try (ZipFile zip = new ZipFile(new File(root, "pack.zip"))) {
			assertEquals("one", new String(zip.getInputStream(zip.getEntry("inner/one.txt")).readAllBytes()));
			assertEquals("alpha", new String(zip.getInputStream(zip.getEntry("a.txt")).readAllBytes()));
		}
	}

	@Test
	public void viewIntentOfAContentUriAndOfTheRunningScreen() throws Exception {
		OtherAppFiles.shared = new File(root, "pack.zip");
		Robolectric.setupContentProvider(OtherAppFiles.class, "files.other.app");
		launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files.other.app/document/7"), "application/zip"));
		assertEquals(List.of("inner", "two.txt"), names());

		// The running screen (singleTask) gets the app's own intent for a zip: a tab of its own.
		int tabs = activity.pager.getGrids().length;
		controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///proxy/7"), "application/zip")
				.putExtra("real_path", root + "/pack.zip").putExtra("tab_index", true));
		FreshProcess.settle(15);
		assertEquals(tabs + 1, activity.pager.getGrids().length);
		assertEquals(root + "/pack.zip", grid().getIAdapter().currentDir);
		assertEquals(List.of("inner", "two.txt"), names());
	}

	@Test
	public void otherFormatsNeedTheAddOnWhichTheSettingsFetch() throws Exception {
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(new File(root, "pack.tar.gz"))))) {
			for (String[] entry : new String[][] { { "inner/one.txt", "one" }, { "two.txt", "two" } }) {
				TarArchiveEntry e = new TarArchiveEntry(entry[0]);
				e.setSize(entry[1].length());
				tar.putArchiveEntry(e);
				tar.write(entry[1].getBytes());
				tar.closeArchiveEntry();
			}
		}
		AddonRegistry.archiveAddon.loaded = null;
		launch(null);
		open(root + "/pack.tar.gz");
		assertEquals("Install or update the add-on 'Archive'", ShadowToast.getTextOfLatestToast());

		Process server = downloadServer();
		try {
			PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
			ListView sections = settings.findViewById(R.id.main_page);
			for (int i = 0; i < sections.getAdapter().getCount(); i++) {
				if (((ListItem) sections.getAdapter().getItem(i)).id == R.id.settings_addons) {
					sections.performItemClick(null, i, i);
				}
			}
			ShadowDialog.getLatestDialog().findViewById(R.string.add).performClick();
			ListDialog add = (ListDialog) ShadowDialog.getLatestDialog();
			for (int i = 0; i < add.listView.getInputAdapter().getCount(); i++) {
				if (((ListItem) add.listView.getInputAdapter().getItem(i)).id == AddonRegistry.AddonDescriptor.ADDON_ARCHIVE) {
					add.onItemClick(null, null, i, i);
				}
			}
			ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
			FreshProcess.settle(20);
			assertEquals("Done", ShadowToast.getTextOfLatestToast());
		} finally {
			server.destroy();
			System.clearProperty("download.server");
		}

		open(root + "/pack.tar.gz");
		assertEquals(List.of("inner", "two.txt"), names());
		open(root.getPath());
		select("pack.tar.gz");
		pick(R.id.menu_extract);
		open(root + "/Docs");
		paste(R.string.current_folder);
		assertEquals("one", read(new File(root, "Docs/inner/one.txt")));
		assertEquals("two", read(new File(root, "Docs/two.txt")));

		// The add-on's formats are not written here: the task ends with its message.
		open(root.getPath());
		select("Docs");
		Dialog dialog = pick(R.id.menu_archive);
		((MiCombo) dialog.findViewById(R.id.archive_format)).setSelection(1);
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settle(20);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("Not supported"));
		assertFalse(new File(root, "Docs.7z").exists());
	}

	/** The download server's stand-in, with the archive add-on's package (made by aapt) to fetch. */
	private Process downloadServer() throws Exception {
		File dir = Files.createTempDirectory("download").toFile();
		new File(dir, "addons").mkdirs();
		File manifest = new File(dir, "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.fenbemex.addon.archive\""
				+ " android:versionCode=\"1712300\" android:versionName=\"1\"><application android:label=\"Archive\" /></manifest>").getBytes());
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
				"-F", new File(dir, "addons/com.fenbemex.addon.archive.mia").getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		Process server = new ProcessBuilder("python3", "stubs/download-server/server.py", dir.getPath(), "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("download.server", url.substring(0, url.length() - 1));
		return server;
	}

	/** Another app's files, shared by a content uri that names none: the one file set here. */
	public static final class OtherAppFiles extends android.content.ContentProvider {
		static File shared;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {
					android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE });
			cursor.addRow(new Object[] { shared.getName(), shared.length() });
			return cursor;
		}

		@Override
		public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return android.os.ParcelFileDescriptor.open(shared, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private void launch(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(BrowseActivity.class, intent).setup();
		activity = controller.get();
		FreshProcess.settle(15);
	}

	private PageGridView grid() {
		return activity.getActiveGrid();
	}

	private void open(String path) throws Exception {
		activity.navigationHub.load(grid(), path);
		FreshProcess.settle(15);
	}

	private List<String> names() {
		return Screen.names(activity);
	}

	private void select(String name) {
		Screen.select(activity, name);
	}

	private void tap(String name) throws Exception {
		FreshProcess.tap(grid().getChildAt(names().indexOf(name)), false);
		FreshProcess.settle(15);
	}

	private Dialog pick(int id) throws Exception {
		return Screen.pick(activity, id);
	}

	/** The tasks list of the tool bar, opened. */
	private ListView tasks() throws Exception {
		Field button = ButtonsManager.class.getDeclaredField("tasksButton");
		button.setAccessible(true);
		((View) button.get(activity.navigationHub.navigator)).performClick();
		return activity.popup.popup.listView;
	}

	/** A tap on the waiting extract task pastes it into the shown folder, in the chosen way. */
	private void paste(int where) throws Exception {
		tasks().performItemClick(null, 0, 0);
		FreshProcess.settle(10);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(where).performClick();
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settle(20);
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static void zip(File file, String... namesAndTexts) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes());
			}
		}
	}

	private static List<String> entries(File file) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(file)) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		Collections.sort(names);
		return names;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
