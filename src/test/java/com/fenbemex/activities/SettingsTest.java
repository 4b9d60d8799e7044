package com.fenbemex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.fenbemex.AppImpl;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;
import com.fenbemex.test.FreshProcess;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen, opened from the browse screen's menu (request 111), on AppSettings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private File root;
	private BrowseActivity browse;
	private Intent started;

	@Before
	public void openBrowse() throws Exception {
		FreshProcess.start();
		root = Environment.getExternalStorageDirectory();
		new File(root, "Docs").mkdirs();
		new File(root, "a.txt").createNewFile();
		browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(15);
	}

	/** Picks Settings in the browse screen's menu and starts what it asks for. */
	private PreferenceActivity openSettings() throws Exception {
		Object buttons = browse.navigationHub.navigator;
		Method click = buttons.getClass().getDeclaredMethod("onButtonClick", int.class, View.class);
		click.setAccessible(true);
		click.invoke(buttons, R.id.menu_settings, null);
		org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(browse).getNextStartedActivityForResult();
		assertEquals(111, next.requestCode);
		started = next.intent;
		PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, started).setup().get();
		FreshProcess.settle(15);
		return settings;
	}

	/** Leaves the settings screen: the browse screen gets its result code. */
	private void closeSettings(PreferenceActivity settings) throws Exception {
		settings.toggle();
		shadowOf(browse).receiveResult(started, shadowOf(settings).getResultCode(), null);
		FreshProcess.settle(15);
	}

	/** Clicks the row once the dialog's worker has listed it. */
	private static void clickListedRow(String label) throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			try {
				clickRow(label);
				return;
			} catch (AssertionError notYet) {
				FreshProcess.settle(15);
			}
		}
		clickRow(label);
	}

	private static void clickRow(String label) {
		ListDialog dialog = (ListDialog) ShadowDialog.getLatestDialog();
		ListAdapter adapter = dialog.listView.getInputAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ListItem item = (ListItem) adapter.getItem(i);
			Object file = item.data != null && item.data.length > 0 ? item.data[0] : null;
			if (label.equals(String.valueOf(item.cachedLabel)) || file instanceof FileInfo && label.equals(((FileInfo) file).getName())) {
				dialog.onItemClick(null, null, i, i);
				return;
			}
		}
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			ListItem item = (ListItem) adapter.getItem(i);
			rows.append(item.cachedLabel).append(java.util.Arrays.toString(item.data)).append("; ");
		}
		throw new AssertionError("no row " + label + " in " + dialog + " " + rows);
	}

	private static void openSection(PreferenceActivity settings, int titleRes) {
		android.widget.ListView sections = settings.findViewById(R.id.main_page);
		for (int i = 0; i < sections.getAdapter().getCount(); i++) {
			if (((ListItem) sections.getAdapter().getItem(i)).id == titleRes) {
				sections.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no section " + titleRes);
	}

	private static View findView(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findView(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static EditText findEdit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEdit(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private String dateLabelOf(String name) {
		GridBase listing = browse.pager.getGrids()[0].getIAdapter();
		for (int i = 0; i < listing.getCount(); i++) {
			FileInfo item = listing.getItem(i);
			if (item != null && name.equals(item.getName())) {
				return item.getLabel(false, true, false);
			}
		}
		throw new AssertionError("not listed: " + name + " in " + listing.currentDir + " (" + listing.getCount() + ")");
	}

	private java.util.List<String> listedNames() {
		GridBase listing = browse.pager.getGrids()[0].getIAdapter();
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < listing.getCount(); i++) {
			FileInfo item = listing.getItem(i);
			if (item != null) {
				names.add(item.getName());
			}
		}
		return names;
	}

	private void saveDatePattern(PreferenceActivity settings, String pattern) throws Exception {
		openSection(settings, R.id.settings_general);
		clickRow(ResourceHelper.getText(R.string.settings_custom_datetime));
		FreshProcess.settle(15);
		FormDialog dialog = (FormDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		findEdit(dialog.getWindow().getDecorView()).setText(pattern);
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
	}

	@Test
	public void changedSettingReachesBrowseScreen() throws Exception {
		// Hidden files shown for all folders and folders mixed by name, as the browse screen's menus keep them.
		new File(root, ".hidden").createNewFile();
		AppImpl.settings.editor.putInt("RADIO_HIDE_MODE", R.string.global);
		AppImpl.settings.setGlobalHidden(true);
		app.util.SortPrefs.SortOptions mixed = new app.util.SortPrefs.SortOptions(0);
		mixed.sections = false;
		Method applySort = browse.navigationHub.getClass().getDeclaredMethod("applySort", com.fenbemex.widgets.PageGridView.class, app.util.SortPrefs.SortOptions.class);
		applySort.setAccessible(true);
		applySort.invoke(browse.navigationHub, browse.pager.getGrids()[0], mixed);
		FreshProcess.settle(15);

		PreferenceActivity settings = openSettings();
		assertEquals(8, ((android.widget.ListView) settings.findViewById(R.id.main_page)).getAdapter().getCount());

		// An invalid pattern is refused and nothing is flagged for the browse screen.
		saveDatePattern(settings, "yyyy-MM-dd HH:mm 'x");
		assertEquals(0, shadowOf(settings).getResultCode());
		ShadowDialog.getLatestDialog().dismiss();

		saveDatePattern(settings, "yyyy#MM#dd HH:mm");
		assertEquals("yyyy#MM#dd HH:mm", AppImpl.settings.getDatePattern());
		assertEquals(2, shadowOf(settings).getResultCode() & 2);
		closeSettings(settings);
		assertTrue(dateLabelOf("a.txt"), dateLabelOf("a.txt").matches("\\d{4}#\\d\\d#\\d\\d \\d\\d:\\d\\d"));
		// The settings screen's round trip keeps both: the hidden file listed, a.txt before the folder Docs.
		assertTrue(listedNames().toString(), listedNames().contains(".hidden") && listedNames().indexOf("a.txt") < listedNames().indexOf("Docs"));

		// Reset all puts the default date format back, and the browse screen follows again.
		settings = openSettings();
		openSection(settings, R.id.settings_general);
		clickRow(ResourceHelper.getText(R.string.reset));
		FreshProcess.settle(15);
		clickRow(ResourceHelper.getText(R.string.all));
		FreshProcess.settle(15);
		assertEquals("", AppImpl.settings.getDatePattern());
		closeSettings(settings);
		assertTrue(dateLabelOf("a.txt"), !dateLabelOf("a.txt").contains("#"));
		// Reset all hides hidden files again; the folder's own sort order is the browse screen's and stays.
		assertTrue(listedNames().toString(), !listedNames().contains(".hidden") && listedNames().indexOf("a.txt") < listedNames().indexOf("Docs"));

		// A theme colour picked in the skin editor and saved as a named skin: the browse screen's names are drawn in it.
		settings = openSettings();
		openSection(settings, R.id.settings_skins);
		FreshProcess.settle(15);
		ShadowDialog.getLatestDialog().findViewById(R.string.edit).performClick();
		FreshProcess.settle(15);
		FormDialog editor = (FormDialog) ShadowDialog.getLatestDialog();
		assertTrue(editor.isShowing());
		editor.findViewById(com.fenbemex.resources.Theme.indexOfKey("TEXT_GRID_PRIMARY") + 1).performClick();
		FreshProcess.settle(15);
		FormDialog picker = (FormDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker != editor && picker.isShowing());
		((com.fenbemex.widgets.ColorPaletteView) findView(picker.getWindow().getDecorView(), com.fenbemex.widgets.ColorPaletteView.class)).setColor(0xFF123456);
		picker.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		editor.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		FormDialog naming = (FormDialog) ShadowDialog.getLatestDialog();
		assertTrue(naming.isShowing());
		((EditText) naming.findViewById(R.string.enter_name)).setText("Blue");
		((EditText) naming.findViewById(R.string.author)).setText("me");
		naming.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		assertEquals("Blue", AppImpl.settings.getSavedCustomized());
		closeSettings(settings);
		assertEquals(0xFF123456, com.fenbemex.resources.Theme.getGridPrimaryColor(false));
	}

	@Test
	public void themesExportWritesTheSavedThemesAlone() throws Exception {
		File folder = new File(root, "backup");
		folder.mkdirs();
		browse.getSharedPreferences("Skins", 0).edit().putString("Dusk", "#values").commit();
		PreferenceActivity settings = openSettings();
		openSection(settings, R.id.settings_skins);
		FreshProcess.settle(15);
		ShadowDialog.getLatestDialog().findViewById(R.string.export).performClick();
		FreshProcess.settle(15);
		BrowseDialog picker = (BrowseDialog) ShadowDialog.getLatestDialog();
		picker.navigateTo(folder.getPath());
		FreshProcess.settle(15);
		picker.findViewById(R.id.ok).performClick();
		FreshProcess.settleUntil(() -> folder.list().length > 0);
		File[] backups = folder.listFiles((dir, name) -> name.startsWith("FenbeMex_Themes_") && name.endsWith(".mic"));
		assertEquals(1, backups.length);
		org.json.JSONObject backup = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(backups[0].toPath())));
		assertEquals(2, backup.getInt("type"));
		assertEquals("#values", backup.getJSONObject("pref").getJSONObject("skins").getString("Dusk"));
		assertTrue(!backup.has("db") && !backup.getJSONObject("pref").has("main"));
	}

	@Test
	public void exportThenImportGivesSettingsBack() throws Exception {
		File folder = new File(root, "backup");
		folder.mkdirs();
		AppImpl.settings.setDatePattern("dd.MM.yyyy HH:mm");
		AppImpl.settings.setShowToasts(false);

		PreferenceActivity settings = openSettings();
		openSection(settings, R.id.settings_general);
		clickRow(ResourceHelper.getText(R.string.export));
		FreshProcess.settle(15);
		BrowseDialog picker = (BrowseDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		picker.navigateTo(folder.getPath());
		FreshProcess.settle(15);
		picker.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		File[] backups = folder.listFiles((dir, name) -> name.endsWith(".mic"));
		assertNotNull(backups);
		assertEquals(1, backups.length);

		AppImpl.settings.setDatePattern("");
		AppImpl.settings.setShowToasts(true);

		openSection(settings, R.id.settings_import);
		FreshProcess.settle(15);
		((BrowseDialog) ShadowDialog.getLatestDialog()).navigateTo(folder.getPath());
		clickListedRow(backups[0].getName());
		FreshProcess.settle(15);
		assertEquals("dd.MM.yyyy HH:mm", AppImpl.settings.getDatePattern());
		assertEquals(false, AppImpl.settings.getShowToasts());
		// Everything is flagged for the browse screen: dates, layout, bars, names, menus.
		assertEquals(2 | 4 | 8 | 16 | 32 | 64 | 128 | 256, shadowOf(settings).getResultCode());

		// A file that is no backup changes nothing.
		File bad = new File(folder, "bad.mic");
		java.nio.file.Files.write(bad.toPath(), "not json".getBytes());
		assertEquals(false, AppImpl.settings.importBackup(bad.getPath()));
		assertEquals("dd.MM.yyyy HH:mm", AppImpl.settings.getDatePattern());

		// Nor does a language import of a file that is no language pack: it ends in the failure message.
		java.nio.file.Files.write(new File(folder, "pack.zip").toPath(), "no zip".getBytes());
		AppImpl.settings.setShowToasts(true);
		openSection(settings, R.id.settings_localization);
		FreshProcess.settle(15);
		ShadowDialog.getLatestDialog().findViewById(R.string.import1).performClick();
		FreshProcess.settle(15);
		((BrowseDialog) ShadowDialog.getLatestDialog()).navigateTo(folder.getPath());
		clickListedRow("pack.zip");
		FreshProcess.settleUntil(() -> "Failed".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		assertEquals("Failed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
