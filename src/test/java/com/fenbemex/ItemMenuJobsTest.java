package com.fenbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.DeviceMediaStore;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.R;
import com.fenbemex.test.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the browse screen's item menu that hand the selection, or the shown folder, to a
 * class of their own: each picked from the menu under the item count, on files made here.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemMenuJobsTest {
	private BrowseActivity activity;
	private File dir;

	@Before
	public void start() throws Exception {
		FreshProcess.start();
		dir = new File(Storages.getExternalStoragePath(), "Jobs");
		dir.mkdirs();
		activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(15);
	}

	/** Lists the folder (the zip's root for an archive) in the active grid. */
	private void open(File folder) throws Exception {
		activity.navigationHub.open(activity.getActiveGrid(), FileInfo.create(null, folder.getPath(), true));
		FreshProcess.settleUntil(() -> activity.getActiveGrid().getIAdapter().getCount() > 0);
	}

	/** Jobs/pack.zip, holding note.txt ("inside"). */
	private File noteZip() throws Exception {
		File zip = new File(dir, "pack.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("note.txt"));
			out.write("inside".getBytes(StandardCharsets.US_ASCII));
		}
		return zip;
	}

	@Test
	public void metadataOfATorrentInAZipIsReadFromALocalCopy() throws Exception {
		File zip = new File(dir, "pack.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("film.torrent"));
			out.write("d8:announce9:127.0.0.14:infod6:lengthi2048e4:name8:film.mkv12:piece lengthi16384eee".getBytes(StandardCharsets.US_ASCII));
		}
		new File(dir, "notes.txt").createNewFile();
		open(dir);
		// A text file has no metadata.
		Screen.select(activity, "notes.txt");
		Screen.pick(activity, R.id.menu_metadata);
		assertEquals("Not supported", ShadowToast.getTextOfLatestToast());
		open(zip);
		Screen.select(activity, "film.torrent");
		Screen.pick(activity, R.id.menu_metadata);
		// FileDownloadTask copies it out of the zip, FolderIndexTask shows the copy's metadata.
		FreshProcess.settleUntil(() -> ShadowDialog.getLatestDialog() != null && Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("film.mkv"));
		String text = Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(text, text.contains("Name: film.mkv") && text.contains("Size: 2"));
	}

	@Test
	public void metadataOfAnMp3ListsItsTags() throws Exception {
		File plain = new File(dir, "plain.mp3");
		com.fenbemex.resources.TagEditorTest.mp3(plain, "Dawn", "Some Artist");
		com.mpatric.mp3agic.Mp3File tagged = new com.mpatric.mp3agic.Mp3File(plain);
		tagged.getId3v2Tag().setAlbum("First Light");
		tagged.getId3v2Tag().setGenre(17);
		tagged.getId3v2Tag().setYear("1999");
		tagged.getId3v2Tag().setTrack("7");
		tagged.save(new File(dir, "song.mp3").getPath());
		plain.delete();
		open(dir);
		Screen.select(activity, "song.mp3");
		Screen.pick(activity, R.id.menu_metadata);
		FreshProcess.settleUntil(() -> ShadowDialog.getLatestDialog() != null && Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Title"));
		String text = Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (String row : new String[] { "Title: Dawn", "Artist: Some Artist", "Album: First Light", "Genre: Rock", "Year: 1999", "Track: 7" }) {
			assertTrue(text, text.contains(row));
		}
	}

	@Test
	public void installAndUninstallTheSelectedApkThroughTheInstaller() throws Exception {
		File src = Files.createTempDirectory("apk").toFile();
		Files.write(new File(src, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"org.example.tiny\"><application android:label=\"Tiny\" /></manifest>").getBytes(StandardCharsets.UTF_8));
		File apk = new File(dir, "tiny.apk");
		assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", src + "/AndroidManifest.xml", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
		PackageInfo installed = new PackageInfo();
		installed.packageName = "org.example.tiny";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		open(dir);
		Screen.select(activity, "tiny.apk");
		Screen.pick(activity, R.id.menu_install);
		Intent install = startedIntent();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());
		Screen.select(activity, "tiny.apk");
		Screen.pick(activity, R.id.menu_uninstall);
		// No root on the device: the system's uninstaller is asked.
		Intent uninstall = startedIntent();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:org.example.tiny", uninstall.getDataString());
	}

	@Test
	public void mergeAppendsTheOtherFilesToTheFirstAfterTheSeparator() throws Exception {
		Files.write(new File(dir, "a.txt").toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "b.txt").toPath(), "two\n".getBytes(StandardCharsets.UTF_8));
		open(dir);
		Screen.select(activity, "a.txt");
		activity.navigationHub.select(activity.getActiveGrid(), Screen.names(activity).indexOf("b.txt"), false);
		Dialog merge = Screen.pick(activity, R.id.menu_merge);
		((TextView) merge.findViewById(R.string.separate_with)).setText("--");
		merge.findViewById(R.id.ok).performClick();
		assertEquals("one\n--two\n", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playlistOfTheSelectedSongsNeedsAName() throws Exception {
		new File(dir, "one.mp3").createNewFile();
		new File(dir, "two.mp3").createNewFile();
		open(dir);
		Screen.select(activity, "one.mp3");
		activity.navigationHub.select(activity.getActiveGrid(), Screen.names(activity).indexOf("two.mp3"), false);
		Dialog dialog = Screen.pick(activity, R.id.menu_playlist);
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
		((TextView) dialog.findViewById(R.string.enter_name)).setText("mix");
		dialog.findViewById(R.id.ok).performClick();
		File m3u = new File(dir, "mix.m3u");
		FreshProcess.settleUntil(() -> !dialog.isShowing());
		assertEquals("#EXTM3U\n" + new File(dir, "one.mp3") + "\n" + new File(dir, "two.mp3") + "\n",
				new String(Files.readAllBytes(m3u.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void setAsRingtoneRegistersTheSongAndMakesItTheRingtone() throws Exception {
		Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
		Files.write(new File(dir, "bell.mp3").toPath(), "ring".getBytes(StandardCharsets.US_ASCII));
		open(dir);
		Screen.select(activity, "bell.mp3");
		Dialog rows = Screen.pick(activity, R.id.menu_set_as);
		// Row 0: Ringtone.
		((android.widget.ListView) rows.findViewById(R.id.list_alert)).performItemClick(null, 0, 0);
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		FreshProcess.settleUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
		android.net.Uri ringtone = android.net.Uri.parse(Settings.System.getString(resolver, Settings.System.RINGTONE));
		assertEquals("audio/mpeg", resolver.getType(ringtone));
		try (java.io.InputStream in = resolver.openInputStream(ringtone)) {
			assertEquals("ring", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void newSymbolicLinkPointsAtThePathTyped() throws Exception {
		Files.write(new File(dir, "a.txt").toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
		open(dir);
		Screen.tap("New");
		Dialog dialog = Screen.pickRow((android.widget.ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_alert), R.id.menu_new_symlink);
		((TextView) dialog.findViewById(R.string.enter_path)).setText("a.txt");
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("Enter a path", ShadowToast.getTextOfLatestToast());
		((TextView) dialog.findViewById(R.string.enter_name)).setText("alink");
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settleUntil(() -> !dialog.isShowing());
		assertEquals("a.txt", Files.readSymbolicLink(new File(dir, "alink").toPath()).toString());
		assertTrue(Screen.names(activity).toString(), Screen.names(activity).contains("alink"));
	}

	@Test
	public void executeRunsTheCommandTypedAndShowsItsOutput() throws Exception {
		new File(dir, "a.txt").createNewFile();
		open(dir);
		Dialog dialog = Screen.pick(activity, R.id.menu_execute);
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("Enter a command", ShadowToast.getTextOfLatestToast());
		((TextView) dialog.findViewById(R.string.enter_command)).setText("echo hello36");
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("hello36"));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("hello36"));
	}

	@Test
	public void rewriteOfTheShownZipWritesItAnewAndRepairIsRefused() throws Exception {
		File zip = noteZip();
		Object before = Files.getAttribute(zip.toPath(), "unix:ino");
		open(zip);
		Screen.pick(activity, R.id.menu_rewrite);
		FreshProcess.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// A new file in the zip's place, its entry read back equal.
		assertTrue(!before.equals(Files.getAttribute(zip.toPath(), "unix:ino")));
		try (java.util.zip.ZipFile written = new java.util.zip.ZipFile(zip)) {
			assertEquals("inside", new String(written.getInputStream(written.getEntry("note.txt")).readAllBytes(), StandardCharsets.US_ASCII));
		}
		Screen.pick(activity, R.id.menu_repair);
		FreshProcess.settleUntil(() -> !"Done".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendLogPostsTheLogToThePasteServiceAndCopiesItsLink() throws Exception {
		File pastes = Files.createTempDirectory("pastes").toFile();
		Process server = new ProcessBuilder("python3", "stubs/paste-server/server.py", pastes.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			String base = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine();
			com.fenbemex.AppImpl.settings.prefs.edit().putString("paste_server", base).commit();
			Files.write(new File(app.util.LogExporter.getLogDir(), "MiX-earlier.txt").toPath(), "I/TEST>  a line\n".getBytes(StandardCharsets.UTF_8));
			open(dir);
			Screen.pick(activity, R.id.menu_send_log);
			FreshProcess.settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list_alert) != null);
			// Row 0: HasteBin.
			((android.widget.ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_alert)).performItemClick(null, 0, 0);
			FreshProcess.settleUntil(() -> "Text copied".equals(ShadowToast.getTextOfLatestToast()));
			String link = String.valueOf(app.util.IntentUtils.getClipboardText(false));
			assertTrue(link, link.startsWith(base + "/"));
			String log = new String(Files.readAllBytes(new File(pastes, link.substring(base.length() + 1)).toPath()), StandardCharsets.UTF_8);
			assertTrue(log, log.contains("##### MiX-earlier.txt") && log.contains("I/TEST>  a line"));
		} finally {
			server.destroy();
		}
	}

	@Test
	public void openAndShareAFileOfAZipThroughACopyInTheTempFolder() throws Exception {
		File zip = noteZip();
		open(zip);
		Screen.select(activity, "note.txt");
		Screen.pick(activity, R.id.menu_open_copy).findViewById(R.id.ok).performClick();
		Intent view = startedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File copy = new File(view.getData().getPath());
		assertTrue(copy.getPath(), !copy.getPath().startsWith(zip.getPath()) && copy.getName().startsWith("note-"));
		assertEquals("inside", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.US_ASCII));
		// Share: the copy goes as a stream to the app picked in the chooser.
		Screen.select(activity, "note.txt");
		Dialog share = Screen.pick(activity, R.id.menu_share_copy);
		share.findViewById(R.id.ok).performClick();
		FreshProcess.settleUntil(() -> ShadowDialog.getLatestDialog() != share && ShadowDialog.getLatestDialog() instanceof com.fenbemex.dialog.ListDialog);
		((com.fenbemex.dialog.ListDialog) ShadowDialog.getLatestDialog()).listView.performItemClick(null, 0, 0);
		Intent send = startedIntent();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		copy = new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(copy.getPath(), copy.getName().startsWith("note-"));
		assertEquals("inside", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.US_ASCII));
	}

	@Test
	public void filterKeepsOnlyTheFilesOfTheTypePicked() throws Exception {
		for (String name : new String[] { "a.txt", "b.mp3", "c.jpg" }) {
			new File(dir, name).createNewFile();
		}
		open(dir);
		activity.navigationHub.selectAll(activity.getActiveGrid());
		Dialog types = Screen.pick(activity, R.id.menu_keep_type);
		// Row 2: Audio.
		((android.widget.ListView) types.findViewById(R.id.list_alert)).performItemClick(null, 2, 2);
		FreshProcess.settle(5);
		assertEquals(1, activity.getActiveGrid().getIAdapter().getSelectedCount());
		assertEquals("b.mp3", activity.getActiveGrid().getIAdapter().getSelectedItems().get(0).getName());
		assertTrue(!types.isShowing());
	}

	/** The next activity that the app started, once its worker started it. */
	private Intent startedIntent() throws Exception {
		Intent[] started = new Intent[1];
		FreshProcess.settleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}
}
