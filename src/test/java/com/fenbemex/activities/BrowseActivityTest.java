package com.fenbemex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.fenbemex.adapter.GridBase;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.widgets.PageGridView;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.Screen;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the browse screen lists the storage root, a tap opens a folder and back goes up again.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {

	@Before
	public void newProcess() {
		FreshProcess.start();
	}

	@Test
	public void listsOpensFolderAndGoesBack() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Docs/Inner").mkdirs();
		Files.write(new File(root, "Docs/note.txt").toPath(), "hello".getBytes());
		Files.write(new File(root, "top.txt").toPath(), "x".getBytes());

		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(20);
		PageGridView grid = activity.getActiveGrid();
		assertEquals(root.getPath(), grid.getIAdapter().currentDir);
		assertTrue(names(grid).toString(), names(grid).containsAll(List.of("Docs", "top.txt")));
		// the row reads the name with its extension, as the setting "Show file extensions" (on) asks
		List<String> shown = new java.util.ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			shown.add(String.valueOf((Object) org.robolectric.util.ReflectionHelpers.getField(grid.getChildAt(i), "name")));
		}
		assertTrue(shown.toString(), shown.contains("top.txt"));

		tap(grid, names(grid).indexOf("Docs"));
		assertEquals(new File(root, "Docs").getPath(), grid.getIAdapter().currentDir);
		assertEquals(List.of("Inner", "note.txt"), names(grid));

		activity.onBackPressed();
		FreshProcess.settle(20);
		assertEquals(root.getPath(), grid.getIAdapter().currentDir);
		assertTrue(names(grid).contains("top.txt"));
	}

	@Test
	public void tapOpensFileWithItsViewerAndZipAsFolder() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "notes.txt").toPath(), "hello".getBytes());
		try (ZipOutputStream zip = new ZipOutputStream(new java.io.FileOutputStream(new File(root, "pack.zip")))) {
			zip.putNextEntry(new ZipEntry("inner/one.txt"));
			zip.write("one".getBytes());
			zip.putNextEntry(new ZipEntry("two.txt"));
			zip.write("two".getBytes());
		}
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(20);
		PageGridView grid = activity.getActiveGrid();

		tap(grid, names(grid).indexOf("notes.txt"));
		android.content.Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TextEditorActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(root.getPath(), grid.getIAdapter().currentDir);

		tap(grid, names(grid).indexOf("pack.zip"));
		assertEquals(List.of("inner", "two.txt"), names(grid));
	}

	@Test
	public void findBoxFiltersItsClearButtonEmptiesItAndTheTabMenuClosesATab() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "apple.txt").toPath(), "a".getBytes());
		Files.write(new File(root, "berry.txt").toPath(), "b".getBytes());
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(20);
		Screen.tap("Find");
		String hint = ((android.widget.EditText) org.robolectric.util.ReflectionHelpers.getField(activity.navigationHub.navigator, "findBox")).getHint().toString(); // Type to filter (its match mode)
		Screen.type(hint, "app");
		FreshProcess.settle(3);
		assertEquals(List.of("apple.txt"), names(activity.getActiveGrid()));
		Screen.tap("Clear");
		Screen.find(hint); // the box is empty again
		assertTrue(names(activity.getActiveGrid()).containsAll(List.of("apple.txt", "berry.txt")));

		Screen.tap("New tab");
		assertEquals(2, activity.pager.getCount());
		Screen.tap("Tab menu");
		Screen.tap("Remove");
		assertEquals(1, activity.pager.getCount());
	}

	@Test
	public void aDateOfThisWeekIsSectionedUnderItsOwnWeekdayInPersianToo() {
		long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
		String[] days = org.robolectric.RuntimeEnvironment.getApplication().getResources().getStringArray(com.fenbemex.test.R.array.days_long);
		Calendar twoDaysAgo = Calendar.getInstance();
		twoDaysAgo.setTimeInMillis(now - 2 * day);
		ResourceHelper.formatShortDate(now - 3 * day);
		ResourceHelper.currentLocale = new Locale("fa");
		try {
			assertEquals(days[twoDaysAgo.get(Calendar.DAY_OF_WEEK) - 1], ResourceHelper.formatShortDate(now - 2 * day));
		} finally {
			ResourceHelper.currentLocale = Locale.ENGLISH;
		}
	}

	@Test
	public void toggleOpensTheDrawer() throws Exception {
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(20);
		android.view.View panel = activity.findViewById(com.fenbemex.test.R.id.drawer_left);
		assertEquals(android.view.View.INVISIBLE, panel.getVisibility());
		FreshProcess.tap(activity.toggleView, false);
		FreshProcess.settle(3);
		activity.navigationHub.drawer.computeScroll();
		assertTrue(panel.isShown());
		assertEquals(0, panel.getLeft());
	}

	@Test
	public void clearAllEmptiesTheThumbnailCache() throws Exception {
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(20);
		File thumbs = com.fenbemex.image.cache.DiskLruCacheFactory.directory();
		thumbs.mkdirs();
		Files.write(new File(thumbs, "journal").toPath(), "libcore.io.DiskLruCache".getBytes());
		Files.write(new File(thumbs, "0a1b.0").toPath(), new byte[64]);
		Screen.tap("View");
		Screen.tap("Clear\u2026");
		Screen.tap("All");
		FreshProcess.settleUntil(() -> thumbs.list().length == 0);
		assertEquals(List.of(), List.of(thumbs.list()));
	}

	@Test
	public void startupLockCancelledLeavesTheApp() throws Exception {
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putBoolean("startup_password", true).putString("main_password", "81dc9bdb52d04dc20036dbd8313ed055").commit();
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(20);
		android.app.Dialog lock = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(lock.isShowing());
		assertTrue(names(activity.getActiveGrid()).isEmpty());
		FreshProcess.tap(lock.findViewById(com.fenbemex.test.R.id.cancel), false);
		FreshProcess.settle(3);
		assertTrue(activity.isFinishing());
	}

	private static List<String> names(PageGridView grid) {
		GridBase adapter = grid.getIAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).getName());
		}
		return names;
	}

	/** A finger's tap on the row at the position. */
	private static void tap(PageGridView grid, int position) throws Exception {
		FreshProcess.tap(grid.getChildAt(position), false);
		FreshProcess.settle(20);
	}
}
