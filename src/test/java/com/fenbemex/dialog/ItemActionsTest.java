package com.fenbemex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.util.IntentUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The item actions of the browse screen, each through the menu under the item count and the
 * dialog it opens: properties, hashes, search, bookmarks and history, a home-screen shortcut, share,
 * open with, copying path and name, and .nomedia.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {
	private BrowseActivity activity;
	private File docs;

	@Before
	public void start() throws Exception {
		FreshProcess.start();
		docs = new File(com.fenbemex.resources.Storages.getExternalStoragePath(), "Docs");
		new File(docs, "Sub").mkdirs();
		write(new File(docs, "abc.txt"), "abc".getBytes());
		write(new File(docs, "notes.md"), "one needle here".getBytes());
		write(new File(docs, "Sub/five.txt"), "12345".getBytes());
		write(new File(docs, "big.bin"), new byte[3000]);
		activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(15);
		for (int i = 0; i < 5 && !names().contains("abc.txt"); i++) {
			activity.navigationHub.open(grid(), FileInfo.create(null, docs.getPath(), true));
			FreshProcess.settle(15);
		}
	}

	@Test
	public void hashesOfAFileAndTheComparison() throws Exception {
		select("abc.txt");
		Dialog info = pick(R.id.menu_details);
		assertTrue(info instanceof InfoDialog);
		assertEquals("3 B", text(info, R.id.info_size));
		assertEquals(new File(docs, "abc.txt").getPath(), text(info, R.id.info_location));
		assertEquals("text/plain", text(info, R.id.info_mimetype));
		info.findViewById(R.id.info_hash_types).performClick();
		FreshProcess.settle(15);
		Dialog hash = ShadowDialog.getLatestDialog();
		assertTrue(hash instanceof HashDialog);
		assertEquals("352441c2", text(hash, R.id.info_crc32));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", text(hash, R.id.info_md5));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", text(hash, R.id.info_sha1));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", text(hash, R.id.info_sha256));
		// A long press compares with the clipboard, spaces and case aside.
		IntentUtils.copyToClipboard("900150983CD24FB0 D6963F7D28E17F72");
		hash.findViewById(R.id.info_md5).performLongClick();
		assertEquals("Matched", ShadowToast.getTextOfLatestToast());
		IntentUtils.copyToClipboard("900150983cd24fb0d6963f7d28e17f73");
		hash.findViewById(R.id.info_md5).performLongClick();
		assertEquals("Not matched", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookmarkAndHistory() throws Exception {
		pick(R.id.menu_add_to_top);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		String bookmark = grid().getIAdapter().currentDir;
		// The drawer lists it, and a tap there opens the folder again.
		activity.navigationHub.open(grid(), FileInfo.create(null, new File(docs, "Sub").getPath(), true));
		FreshProcess.settle(15);
		ListView drawer = activity.navigationHub.bookmarkList;
		int row = -1;
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (bookmark.equals(((ListItem) drawer.getAdapter().getItem(i)).getData(0))) {
				row = i;
			}
		}
		assertTrue("not in the drawer: " + bookmark, row >= 0);
		assertEquals("Docs", ((ListItem) drawer.getAdapter().getItem(row)).getLabel().toString());
		drawer.performItemClick(null, row, row);
		FreshProcess.settle(15);
		assertEquals(bookmark, grid().getIAdapter().currentDir);
		assertTrue(names().toString(), names().contains("abc.txt"));
		// Twice is refused.
		pick(R.id.menu_add_to_top);
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		// History: the folders visited, the last first.
		assertEquals(activity.getActiveGrid().getIAdapter().currentDir, activity.navigationHub.recentItems.get(0).path);
	}

	@Test
	public void bookmarkRenamedAndRemovedFromItsRowBar() throws Exception {
		pick(R.id.menu_add_to_top);
		String bookmark = grid().getIAdapter().currentDir;
		swipeDrawerRow(bookmark);
		Screen.tap("Modify");
		Screen.type("Docs", "Papers");
		Screen.tap("OK");
		assertEquals("Papers", AppImpl.database.getUriIn(bookmark, 14).getName());
		swipeDrawerRow(bookmark);
		Screen.tap("Remove");
		Screen.tap("YES");
		assertNull(AppImpl.database.getUriIn(bookmark, 14));
		assertEquals(-1, drawerRow(bookmark));
	}

	@Test
	public void searchByNameAndText() throws Exception {
		// By name, into subfolders.
		search("txt", false);
		assertTrue(grid().getIAdapter().currentDir, grid().getIAdapter().currentDir.contains("/Docs/?text=txt&"));
		List<String> found = names();
		java.util.Collections.sort(found);
		assertEquals("[abc.txt, five.txt]", found.toString());
		// By text inside files.
		activity.navigationHub.open(grid(), FileInfo.create(null, docs.getPath(), true));
		FreshProcess.settle(15);
		search("needle", true);
		assertEquals("[notes.md]", names().toString());
		// Size filters, in KB: bigger than 2, smaller than 1.
		assertEquals("[big.bin]", filtered("2", "0", 0, 0));
		assertEquals("[abc.txt, five.txt, notes.md]", filtered("0", "1", 0, 0));
		// Date filters through the date picker: before 2021, after mid-2021.
		new File(docs, "abc.txt").setLastModified(java.sql.Timestamp.valueOf("2020-01-01 12:00:00").getTime());
		new File(docs, "Sub/five.txt").setLastModified(java.sql.Timestamp.valueOf("2022-06-01 12:00:00").getTime());
		assertEquals("[abc.txt]", filtered("0", "0", java.sql.Timestamp.valueOf("2021-01-01 00:00:00").getTime(), 0));
		assertEquals("[big.bin, five.txt, notes.md]", filtered("0", "0", 0, java.sql.Timestamp.valueOf("2021-06-01 00:00:00").getTime()));
	}

	@Test
	public void emptiedSizeFieldsSetNoLimit() throws Exception {
		// Emptied while still focused, so they are not yet put back to 0.
		assertEquals("[abc.txt, big.bin, five.txt, notes.md]", filtered("", "", 0, 0));
	}

	/** Searches the Docs folder for "." with the size fields and picked dates; the names found, sorted. */
	private String filtered(String bigger, String smaller, long before, long after) throws Exception {
		activity.navigationHub.open(grid(), FileInfo.create(null, docs.getPath(), true));
		FreshProcess.settle(15);
		activity.navigationHub.clearSelection();
		Dialog dialog = pick(R.id.menu_search);
		((TextView) dialog.findViewById(R.id.input_text)).setText(".");
		((CheckBox) dialog.findViewById(R.id.file_contents)).setChecked(false);
		((TextView) dialog.findViewById(R.id.input_bigger)).setText(bigger);
		((TextView) dialog.findViewById(R.id.input_smaller)).setText(smaller);
		int[] fields = {R.id.input_before, R.id.input_after};
		long[] dates = {before, after};
		for (int i = 0; i < 2; i++) {
			if (dates[i] > 0) {
				dialog.findViewById(fields[i]).performClick();
				Dialog picker = ShadowDialog.getLatestDialog();
				java.text.SimpleDateFormat format = com.fenbemex.AppImpl.settings.getDateFormat() != null ? com.fenbemex.AppImpl.settings.getDateFormat() : com.fenbemex.resources.ResourceHelper.createDateFormat(false);
				editText(picker.getWindow().getDecorView()).setText(format.format(dates[i]));
				picker.findViewById(R.id.ok).performClick();
			}
		}
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		List<String> found = names();
		java.util.Collections.sort(found);
		return found.toString();
	}

	private static android.widget.EditText editText(View view) {
		if (view instanceof android.widget.EditText) {
			return (android.widget.EditText) view;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			android.widget.EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void folderPropertiesCopyPathAndNoMedia() throws Exception {
		select("Sub");
		Dialog info = pick(R.id.menu_details);
		// FolderSizeTask counts the folder itself and what it holds.
		assertEquals("5 B\n1 folder, 1 file", text(info, R.id.info_size));
		assertEquals("Folder", text(info, R.id.info_mimetype));
		info.dismiss();
		select("abc.txt");
		pick(13); // ButtonsManager.ACTION_COPY_PATH
		assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
		assertEquals(new File(docs, "abc.txt").getPath(), ((android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		// .nomedia on a folder that is not hidden takes the file away.
		write(new File(docs, "Sub/.nomedia"), new byte[0]);
		select("Sub");
		pick(15); // ButtonsManager.ACTION_NOMEDIA
		assertFalse(new File(docs, "Sub/.nomedia").exists());
	}

	@Test
	public void addToHomeScreenPinsAShortcutToTheFolder() throws Exception {
		select("Sub");
		((ListDialog) pick(R.id.menu_add_to)).listView.performItemClick(null, 2, 2);
		Dialog shortcut = ShadowDialog.getLatestDialog();
		((TextView) shortcut.findViewById(R.string.enter_name)).setText("Five");
		shortcut.findViewById(R.id.ok).performClick();
		List<android.content.pm.ShortcutInfo> pinned = activity.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals("Five", pinned.get(0).getShortLabel().toString());
		assertEquals(android.net.Uri.fromFile(new File(docs, "Sub")), pinned.get(0).getIntent().getData());
		assertEquals(BrowseActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
	}

	@Test
	public void copyNameShareAndOpenWith() throws Exception {
		select("abc.txt");
		pick(14); // ButtonsManager.ACTION_COPY_NAME
		assertEquals("abc.txt", ((android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		// Another app that takes shared files and shows text.
		android.content.ComponentName sender = new android.content.ComponentName("org.other", "org.other.Send");
		android.content.ComponentName viewer = new android.content.ComponentName("org.other", "org.other.View");
		org.robolectric.shadows.ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		packages.addActivityIfNotPresent(sender);
		packages.addActivityIfNotPresent(viewer);
		android.content.IntentFilter send = new android.content.IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("*/*");
		packages.addIntentFilterForActivity(sender, send);
		android.content.IntentFilter view = new android.content.IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("file");
		view.addDataType("text/plain");
		packages.addIntentFilterForActivity(viewer, view);
		android.net.Uri uri = android.net.Uri.fromFile(new File(docs, "abc.txt"));
		// Share: the chooser, then the file handed on as a stream.
		select("abc.txt");
		choose(pick(R.id.menu_share), sender);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(sender, sent.getComponent());
		// Open with, the chooser offering to remember the app: open as text, then the viewer gets the file.
		select("abc.txt");
		Dialog with = pick(12); // ButtonsManager.ACTION_OPEN_WITH
		((com.fenbemex.widgets.MiCombo) with.findViewById(R.string.type)).setSelection(1);
		with.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		((ListDialog) ShadowDialog.getLatestDialog()).listView.performItemClick(null, 0, 0);
		FreshProcess.settle(15);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.string.remember) instanceof CheckBox);
		choose(ShadowDialog.getLatestDialog(), viewer);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(uri, opened.getData());
		assertEquals("text/plain", opened.getType());
		assertEquals(viewer, opened.getComponent());
	}

	/** Properties: the modified date and the permissions change on the file (the device's shell runs toybox's touch and chmod). */
	@Test
	public void propertiesChangeTheDateAndThePermissions() throws Exception {
		File abc = new File(docs, "abc.txt");
		select("abc.txt");
		Dialog info = pick(R.id.menu_details);
		info.findViewById(R.id.info_modified).performClick();
		Dialog date = ShadowDialog.getLatestDialog();
		((TextView) date.findViewById(R.string.date)).setText("01/02/2020 10:00:00");
		date.findViewById(R.id.ok).performClick();
		FreshProcess.settle(10);
		assertEquals(java.time.LocalDateTime.of(2020, 1, 2, 10, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(), abc.lastModified());
		info.findViewById(R.id.info_permission).performClick();
		Dialog permissions = ShadowDialog.getLatestDialog();
		((TextView) permissions.findViewById(R.id.txt_octal)).setText("750");
		permissions.findViewById(R.id.ok).performClick();
		FreshProcess.settle(10);
		assertEquals("rwxr-x---", java.nio.file.attribute.PosixFilePermissions.toString(java.nio.file.Files.getPosixFilePermissions(abc.toPath())));
	}

	/** Send to another device's TCP server (stubs/tcp-receiver): a folder's files keep their path under it. */
	@Test
	public void sendToKeepsTheFolderPaths() throws Exception {
		File received = java.nio.file.Files.createTempDirectory("received").toFile();
		int port;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		com.fenbemex.activities.ConfigServerWidget.saveSetting("port", String.valueOf(port), 4);
		Process receiver = new ProcessBuilder("python3", "stubs/tcp-receiver/receiver.py", received.getPath(), "127.0.0.2", String.valueOf(port))
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			new java.io.BufferedReader(new java.io.InputStreamReader(receiver.getInputStream())).readLine();
			select("Sub");
			ScannerDialog devices = (ScannerDialog) pick(16); // ButtonsManager.ACTION_SEND_TO
			// the scan's row of the receiver, tapped
			devices.listener.onResultFound(devices, new ListItem(0, null, "Tablet", new Object[] { "127.0.0.2", "", "" }), 0);
			File five = new File(received, "Sub/five.txt");
			FreshProcess.settleUntil(() -> five.length() == 5);
			assertEquals("12345", new String(java.nio.file.Files.readAllBytes(five.toPath())));
			assertFalse(new File(received, "five.txt").exists());
		} finally {
			receiver.destroy();
		}
	}

	/** Picks the app in the chooser dialog. */
	private static void choose(Dialog dialog, android.content.ComponentName app) throws Exception {
		ListView list = ((ListDialog) dialog).listView;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.content.pm.ActivityInfo info = ((android.content.pm.ResolveInfo) ((ListItem) list.getAdapter().getItem(i)).getData(0)).activityInfo;
			if (app.getClassName().equals(info.name)) {
				list.performItemClick(null, i, i);
				FreshProcess.settle(15);
				return;
			}
		}
		throw new AssertionError("no " + app + " in the chooser");
	}

	@Test
	public void categorySearchListsTheMatchingApps() throws Exception {
		activity.navigationHub.load(grid(), "content://mix/app");
		FreshProcess.settle(10);
		Dialog dialog = pick(R.id.menu_search);
		((TextView) dialog.findViewById(R.string.global_search_hint)).setText("resources");
		dialog.findViewById(R.id.ok).performClick();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, search);
		FreshProcess.settle(10);
		assertEquals("content://mix/app/?text=resources&max=100000", grid().getIAdapter().currentDir);
		assertEquals(List.of("resources.ap_.apk"), names());
	}

	private void search(String text, boolean content) throws Exception {
		activity.navigationHub.clearSelection();
		Dialog dialog = pick(R.id.menu_search);
		assertTrue(dialog instanceof SearchDialog);
		((TextView) dialog.findViewById(R.id.input_text)).setText(text);
		((CheckBox) dialog.findViewById(R.id.file_contents)).setChecked(content);
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
	}

	/** The drawer's row of the path, -1 when it lists none. */
	private int drawerRow(String path) {
		ListView drawer = activity.navigationHub.bookmarkList;
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (path.equals(((ListItem) drawer.getAdapter().getItem(i)).getData(0))) {
				return i;
			}
		}
		return -1;
	}

	/** The drawer opened by its toggle, and a finger drawn left across its row of the path. */
	private void swipeDrawerRow(String path) throws Exception {
		// The drawer moves as it is drawn: to its end, then it stops.
		activity.navigationHub.drawer.computeScroll();
		activity.navigationHub.drawer.computeScroll();
		FreshProcess.tap(activity.toggleView, false);
		FreshProcess.settle(3);
		activity.navigationHub.drawer.computeScroll();
		activity.navigationHub.drawer.computeScroll();
		ListView drawer = activity.navigationHub.bookmarkList;
		FreshProcess.drag(drawer.getChildAt(drawerRow(path) - drawer.getFirstVisiblePosition()), -300, 0);
		FreshProcess.settle(5);
	}

	private PageGridView grid() {
		return activity.getActiveGrid();
	}

	private List<String> names() {
		return Screen.names(activity);
	}

	private void select(String name) {
		Screen.select(activity, name);
	}

	private Dialog pick(int id) throws Exception {
		return Screen.pick(activity, id);
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	private static void write(File file, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}
