package com.fenbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaScannerConnection;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.dialog.ScannerDialog;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The path bar: its folder popup, and its long-press menu: duplicates (one deleted from its group), analysis,
 * the media store refresh and deleting the shown folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PathBarTest.MediaScannerService.class)
public class PathBarTest {

	/** The device's media scanner service: it connects at once and records the files it is asked to scan. */
	@Implements(MediaScannerConnection.class)
	public static class MediaScannerService {
		static final Set<String> scanned = ConcurrentHashMap.newKeySet();
		@RealObject
		MediaScannerConnection real;

		@Implementation
		protected void connect() {
			((MediaScannerConnection.MediaScannerConnectionClient) ReflectionHelpers.getField(real, "mClient")).onMediaScannerConnected();
		}

		@Implementation
		protected void disconnect() {
		}

		@Implementation
		protected void scanFile(String path, String mimeType) {
			scanned.add(path);
		}
	}

	private BrowseActivity activity;
	private File dup;

	@Before
	public void start() throws Exception {
		FreshProcess.start();
		dup = new File(Storages.getExternalStoragePath(), "Dup");
		new File(dup, "sub").mkdirs();
		Files.write(new File(dup, "a.txt").toPath(), "same content 18 B\n".getBytes());
		Files.write(new File(dup, "b.txt").toPath(), "same content 18 B\n".getBytes());
		Files.write(new File(dup, "c.txt").toPath(), "other".getBytes());
		Files.write(new File(dup, "sub/d.txt").toPath(), "deep".getBytes());
		activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(10);
		activity.navigationHub.load(activity.getActiveGrid(), dup.getPath());
		FreshProcess.settle(10);
	}

	@Test
	public void duplicatesGroupUnfoldsAndTheMenuCloses() throws Exception {
		// a third equal file joins the group's one row
		Files.write(new File(dup, "e.txt").toPath(), "same content 18 B\n".getBytes());
		FreshProcess.tap(find(activity.getWindow().getDecorView(), "› Dup"), true);
		FreshProcess.settle(3);
		assertTrue(activity.popup.window.isShowing());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < activity.popup.popup.listView.getCount(); i++) {
			rows.add(((ListItem) activity.popup.popup.listView.getItemAtPosition(i)).getLabel().toString());
		}
		int row = rows.indexOf(activity.getString(R.string.menu_duplicates));
		activity.popup.popup.listView.performItemClick(null, row, row);
		FreshProcess.settle(20);
		assertFalse(activity.popup.window.isShowing());

		ScannerDialog scan = (ScannerDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, scan.resultAdapter.getCount());
		assertEquals("3 files 18 B", scan.resultAdapter.items.get(0).getLabel().toString());
		// REFRESH scans again (a fresh scanner) and lists the group once.
		scan.findViewById(R.id.ok).performClick();
		FreshProcess.settle(20);
		assertEquals(1, scan.resultAdapter.getCount());
		assertEquals("3 files 18 B", scan.resultAdapter.items.get(0).getLabel().toString());
		android.widget.ListView results = results(scan.getWindow().getDecorView());
		results.performItemClick(null, 0, 0);
		assertTrue(scan.isShowing());
		List<String> unfolded = new ArrayList<>();
		for (ListItem item : scan.resultAdapter.items.subList(1, scan.resultAdapter.getCount())) {
			unfolded.add(item.getLabel().toString());
		}
		unfolded.sort(null);
		assertEquals(List.of("a.txt", "b.txt", "e.txt"), unfolded);
	}

	@Test
	public void aTapOnTheShownFolderListsTheFoldersUpToTheStorageAndOpensOne() throws Exception {
		activity.navigationHub.load(activity.getActiveGrid(), new File(dup, "sub").getPath());
		FreshProcess.settle(10);
		activity.navigationHub.goUp(activity.getActiveGrid(), false);
		FreshProcess.settle(10);
		FreshProcess.tap(find(activity.getWindow().getDecorView(), "› Dup"), false);
		FreshProcess.settle(3);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < activity.popup.popup.listView.getCount(); i++) {
			rows.add(((ListItem) activity.popup.popup.listView.getItemAtPosition(i)).getLabel().toString());
		}
		// The deepest folder visited first, the storage root last.
		assertEquals(List.of("sub", "Dup"), rows.subList(0, 2));
		assertEquals(3, rows.size());
		activity.popup.popup.listView.performItemClick(null, 0, 0);
		FreshProcess.settle(10);
		assertFalse(activity.popup.window.isShowing());
		assertEquals(new File(dup, "sub").getPath(), activity.getActiveGrid().getIAdapter().currentDir);
	}

	@Test
	public void duplicateDeletedFromItsGroup() throws Exception {
		Files.write(new File(dup, "e.txt").toPath(), "same content 18 B\n".getBytes());
		activity.navigationHub.navigator.onButtonClick(R.id.menu_duplicates, null);
		FreshProcess.settle(20);
		ScannerDialog scan = (ScannerDialog) ShadowDialog.getLatestDialog();
		// The third copy joins the group the second one made.
		assertEquals("3 files 18 B", scan.resultAdapter.items.get(0).getLabel().toString());
		assertEquals(1, scan.resultAdapter.getCount());
		results(scan.getWindow().getDecorView()).performItemClick(null, 0, 0);
		FreshProcess.settle(3);
		// A file row's button deletes that file; the group keeps the other two.
		View row = (View) find(scan.getWindow().getDecorView(), "a.txt").getParent().getParent();
		FreshProcess.tap(row.findViewById(R.id.file_edit), false);
		FreshProcess.settle(3);
		assertFalse(new File(dup, "a.txt").exists());
		assertTrue(new File(dup, "b.txt").exists());
		assertEquals(2, scan.resultAdapter.items.get(0).data.length);
		assertEquals(3, scan.resultAdapter.getCount());
	}

	@Test
	public void mediaStoreRefreshAsksForEveryFileUnderTheFolder() throws Exception {
		activity.navigationHub.navigator.onButtonClick(R.id.menu_refresh_media_store, null);
		for (int i = 0; i < 300 && MediaScannerService.scanned.size() < 4; i++) {
			FreshProcess.settle(1);
		}
		for (String name : new String[] { "a.txt", "b.txt", "c.txt", "sub/d.txt" }) {
			assertTrue(name + " in " + MediaScannerService.scanned, MediaScannerService.scanned.contains(new File(dup, name).getPath()));
		}
	}

	@Test
	public void analyzeFinishesPastSubfoldersAndAFileItCannotRead() throws Exception {
		Files.createSymbolicLink(new File(dup, "gone.txt").toPath(), new File(dup, "missing").toPath());
		activity.navigationHub.navigator.onButtonClick(R.id.menu_analyze, null);
		FreshProcess.settle(20);
		ScannerDialog scan = (ScannerDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(scan.getWindow().getDecorView()).contains(activity.getString(R.string.operation_finished)));
	}

	@Test
	public void deleteFolderAsksThenShowsTheParent() throws Exception {
		activity.navigationHub.navigator.onButtonClick(R.id.menu_folder_delete, null);
		FreshProcess.settle(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		FreshProcess.settle(20);
		assertFalse(dup.exists());
		assertEquals(Storages.getExternalStoragePath(), activity.getActiveGrid().getIAdapter().currentDir);
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static android.widget.ListView results(View view) {
		if (view instanceof android.widget.ListView) {
			return (android.widget.ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				android.widget.ListView found = results(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView && view.isShown()) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
