package com.fenbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.Screen;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The browse screen's bars: the find box's match mode, the tasks popup's remove button, Home and Up to the root,
 * a folder's lock from the item menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolBarTest {
	private BrowseActivity activity;
	private File root;

	@Before
	public void start() throws Exception {
		FreshProcess.start();
		root = new File(Storages.getExternalStoragePath(), "Fruit");
		root.mkdirs();
		for (String name : new String[] { "apple.txt", "pineapple.txt", "apricot.txt" }) {
			Files.write(new File(root, name).toPath(), name.getBytes());
		}
		activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(10);
		activity.navigationHub.load(activity.getActiveGrid(), root.getPath());
		FreshProcess.settle(10);
	}

	@Test
	public void findModePrefixIsKeptAndFilters() throws Exception {
		Screen.tap("Find");
		Screen.tap(Screen.find("Find"), true);
		Screen.tap("Prefix");
		EditText box = activity.navigationHub.navigator.findBox;
		assertEquals("Type to filter (Prefix)", box.getHint().toString());
		box.setText("ap");
		FreshProcess.settle(5);
		assertEquals(List.of("apple.txt", "apricot.txt"), Screen.names(activity));
		assertEquals("1", AppImpl.settings.getSearchOptionsProps().getProperty("SEARCH_ALIGN"));
	}

	@Test
	public void taskWaitingForItsPasteIsRemoved() throws Exception {
		// Extract waits in the tasks list until a folder is picked for it.
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(root, "basket.zip")))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("fig.txt"));
		}
		activity.navigationHub.load(activity.getActiveGrid(), root.getPath());
		FreshProcess.settle(10);
		int before = NavigationHub.getHistoryItems().size(); // an earlier test's tasks stay in the process
		Screen.select(activity, "basket.zip");
		Screen.pick(activity, com.fenbemex.test.R.id.menu_extract);
		assertEquals(before + 1, NavigationHub.getHistoryItems().size());
		Screen.tap("File operation");
		Screen.tap("Remove");
		assertEquals(before, NavigationHub.getHistoryItems().size());
	}

	@Test
	public void backLongPressGoesUpToTheRootAndHomeInANewTab() throws Exception {
		File dried = new File(root, "Dried");
		dried.mkdirs();
		activity.navigationHub.load(activity.getActiveGrid(), dried.getPath());
		FreshProcess.settle(10);
		Screen.tap(Screen.find("Back"), true);
		Screen.tap("Up to the root");
		assertEquals(Storages.getExternalStoragePath(), activity.getActiveGrid().getIAdapter().currentDir);
		Screen.tap(Screen.find("Back"), true);
		Screen.tap("Home (New tab)");
		assertEquals(2, activity.pager.getCount());
		assertEquals(NavigationHub.getHomePath(), activity.getActiveGrid().getIAdapter().currentDir);
	}

	@Test
	public void folderKeySetUnlockedAndRemoved() throws Exception {
		File dried = new File(root, "Dried");
		dried.mkdirs();
		Files.write(new File(dried, "fig.txt").toPath(), "fig".getBytes());
		activity.navigationHub.load(activity.getActiveGrid(), root.getPath());
		FreshProcess.settle(10);
		lockDialog("").findViewById(com.fenbemex.test.R.id.ok).performClick();
		Screen.type("Enter the key", "abc");
		Screen.tap("OK");
		assertTrue(AppImpl.isPathUnlocked(dried.getPath()));
		// The next run: the folder lists nothing until its key is given; a wrong one is refused.
		AppImpl.keyCache.clear();
		activity.navigationHub.load(activity.getActiveGrid(), dried.getPath());
		FreshProcess.settle(10);
		assertTrue(Screen.names(activity).isEmpty());
		activity.navigationHub.load(activity.getActiveGrid(), root.getPath());
		FreshProcess.settle(10);
		lockDialog("zz").findViewById(com.fenbemex.test.R.id.ok).performClick();
		assertFalse(AppImpl.isPathUnlocked(dried.getPath()));
		Screen.type("zz", "abc");
		Screen.tap("OK");
		assertTrue(AppImpl.isPathUnlocked(dried.getPath()));
		lockDialog("abc");
		Screen.tap("Remove");
		assertNull(AppImpl.uriDatabase.getLockPassword(dried.getPath()));
	}

	/** The Lock row of the selected folder's item menu; its dialog, the key typed. */
	private android.app.Dialog lockDialog(String key) throws Exception {
		Screen.select(activity, "Dried");
		android.app.Dialog dialog = Screen.pick(activity, ButtonsManager.ACTION_LOCK);
		Screen.type("Enter the key", key);
		return dialog;
	}
}
