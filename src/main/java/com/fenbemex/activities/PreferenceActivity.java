package com.fenbemex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.MenuIds;
import app.util.PathUtils;
import app.util.SettingKeys;
import app.util.StreamUtils;
import app.util.WorkerThread;
import app.util.XmlUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.AppSettings;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.resources.Theme;
import com.fenbemex.resources.UriDatabase;
import com.fenbemex.test.R;
import com.fenbemex.widgets.ColorPaletteView;
import com.fenbemex.widgets.MiCombo;
import com.fenbemex.widgets.MiEditText;
import com.fenbemex.widgets.MiListView;

import crypto.Crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The settings screen. Its sections are the rows of the settings_list menu, in the order the
 * buttons section saves for it; each opens its dialog. Everything changed here is stored at once
 * in AppSettings, and the screen's result code carries the bits that tell the browse screen
 * (request 111) what to refresh. No anonymous classes here: PreferenceActivity$1 ... $17 are
 * the classes it hands its dialogs' state to.
 */
public class PreferenceActivity extends FenbemexActivity {

	/**
	 * A task the alarm starts once a day: copy, move or archive the sources into the target.
	 * Two tasks are the same task when they run at the same time.
	 */
	public final class AutoTask {
		final String action;
		final long time;
		final String task;
		final String rawSource;
		final ArrayList<String> sources;
		final String target;
		final String mode;

		public AutoTask(String action, long time, String task, String rawSource, ArrayList<String> sources, String target, String mode) {
			this.action = action;
			this.time = time;
			this.task = task;
			this.rawSource = rawSource;
			this.sources = sources;
			this.target = target;
			this.mode = mode;
		}

		final JSONObject toJson() throws JSONException {
			JSONObject object = new JSONObject();
			object.put("action", action);
			object.put("time", time);
			object.put("task", task);
			object.put("src", rawSource);
			object.put("dst", target);
			object.put("mode", mode);
			return object;
		}

		@Override
		public final boolean equals(Object other) {
			return other instanceof AutoTask && ((AutoTask) other).time == time && TextUtils.equals(((AutoTask) other).action, action);
		}

		@Override
		public final int hashCode() {
			return (int) (time ^ (time >>> 32));
		}
	}

	/**
	 * Bits of the result code: 2 date format, 4 layout, 8 bar position, 16 names, 32 tab bar,
	 * 64 tool bar, 128 menus, 256 extensions, 1024 drawer, 2048 root.
	 */
	int resultFlags;
	/**
	 * The theme values being edited, one slot per theme key; slot 99 holds the author.
	 */
	List<String> skinColors;
	/**
	 * The skins dialog that is open: the list of saved skins, or the editor.
	 */
	FormDialog skinsDialog;
	WorkerThread worker;
	private List<AutoTask> tasks;
	private MiListView sectionList;

	/**
	 * Set while an update check or its dialog is running, so only one runs at a time.
	 */
	private static final AtomicBoolean updateRunning = new AtomicBoolean();
	private static final String TAG = "PrefActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			resultFlags = savedInstanceState.getInt("result_flags");
		}
		setResult(resultFlags);

		setContentView(R.layout.page_settings);
		setupToggle(false, new ToggleClickListener2(this), R.string.exit);
		toggleView.setAnimationState(3);

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(Theme.titleFont);
		title.setTextColor(Theme.getColorOrBlack("TEXT_BAR_MAIN_PRIMARY"));
		title.setText(ResourceHelper.getText(R.string.settings));

		sectionList = (MiListView) findViewById(R.id.main_page);
		sectionList.setOnItemClickListener((parent, view, position, id) -> onSectionClicked(((ListItem) parent.getItemAtPosition(position)).id));
		reloadSectionList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("result_flags", resultFlags);
	}

	/**
	 * Lists the sections again, in the order saved for the settings_list menu.
	 */
	final void reloadSectionList() {
		List<ListItem> items = XmlUtils.parseMenu(this, R.menu.settings_list);
		sectionList.setAdapter(new MenuItemAdapter<ListItem>(this, items, R.dimen.popup_item_height, 0));
	}

	private void onSectionClicked(int id) {
		switch (id) {
			case R.id.settings_general:
				showSettingsDialog();
				break;
			case R.id.settings_skins:
				showSkinsDialog();
				break;
			case R.id.settings_localization:
				showLanguageDialog();
				break;
			case R.id.settings_buttons:
				showButtonsDialog();
				break;
			case R.id.settings_addons:
				showAddonsDialog();
				break;
			case R.id.settings_tasks:
				showTasksDialog();
				break;
			case R.id.settings_import:
				showImportDialog();
				break;
			case R.id.settings_about:
				showAboutDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * The toggle is the way back to the browse screen; the result is already set.
	 */
	final void toggle() {
		finish();
	}

	final void relayout() {
		relayoutBar();
	}

	/**
	 * The theme values changed: the theme is read again and this screen takes it on at once.
	 */
	final void markThemeChanged() {
		AppImpl.settings.skinList = null;
		Theme.reload();
		resultFlags |= 2 | 4 | 8 | 32 | 64;
		setResult(resultFlags);
		setContentView(R.layout.page_settings);
		reloadSectionList();
	}

	/**
	 * The language changed: the browse screen lists its names again and this screen its sections.
	 */
	final void markReloadNeeded() {
		resultFlags |= 4 | 16;
		setResult(resultFlags);
		((TextView) findViewById(R.id.title)).setText(ResourceHelper.getText(R.string.settings));
		reloadSectionList();
	}

	private static ListItem settingItem(int titleId, Drawable icon) {
		ListItem item = new ListItem(titleId, icon, ResourceHelper.getText(titleId));
		item.titleId = titleId;
		item.icon = icon;
		return item;
	}

	private void showSettingsDialog() {
		Drawable on = Theme.getDrawable(R.drawable.btn_check_on, false);
		Drawable off = Theme.getDrawable(R.drawable.btn_check_off, false);
		AppSettings settings = AppImpl.settings;
		// Each row flips the setting its title names; PreferenceActivity$15 knows them by title.
		Object[][] rows = {
				{ R.string.settings_show_toast, settings.getShowToasts() },
				{ R.string.settings_select_by_icon, settings.getSelectByIcon() },
				{ R.string.settings_file_extension, settings.getFileExtension() },
				{ R.string.settings_full_filename, settings.getFullFilename() },
				{ R.string.settings_folder_size, settings.getFolderSize() },
				{ R.string.settings_folder_name, settings.getOnlyFolderName() },
				{ R.string.settings_folder_preview, settings.getAutoFolderPreview() },
				{ R.string.settings_highlight_visited, settings.getHighlightVisited() },
				{ R.string.settings_recent, settings.getHasRecent() },
				{ R.string.settings_open_archive, settings.getOpenArchive() },
				{ R.string.settings_show_tab_bar, settings.getShowTabBar() },
				{ R.string.settings_draw_tab_close, settings.getDrawTabClose() },
				{ R.string.settings_swipe_new_tab, settings.getSwipeNewTab() },
				{ R.string.settings_show_tool_bar, settings.getShowToolBar() },
				{ R.string.settings_bottom_bar, settings.getBottomBar() },
				{ R.string.settings_split_action_bar, settings.getSplitActionBar() },
				{ R.string.settings_fixed_drawer, settings.getFixedDrawer() },
				{ R.string.settings_dual_panel, settings.getDualPanel() },
				{ R.string.transition_by_scroll, settings.getTransitionByScroll() },
				{ R.string.settings_swipe_refresh, settings.getSwipeToRefresh() },
				{ R.string.settings_animations, settings.getAnimations() },
				{ R.string.settings_cache_thumbs, settings.getCacheThumbs() },
				{ R.string.settings_pause_thumb_scrolling, settings.getPauseThumbLoader() },
				{ R.string.settings_merge_tasks, settings.getMergeTasks() },
				{ R.string.settings_can_undo, settings.getCanUndo() },
				{ R.string.settings_force_overwrite, settings.getForceOverwrite() },
				{ R.string.settings_keep_last_modified, settings.getKeepLastModified() },
				{ R.string.settings_update_media_store, settings.getUpdateMediaStore() },
				{ R.string.settings_full_wake_lock, settings.getFullWakeLock() },
				{ R.string.settings_custom_otg, settings.getCustomOtg() },
				{ R.string.settings_allow_root, settings.getAllowRoot() },
				{ R.string.settings_static_enc_key, settings.getFixedEncKey() },
				{ R.string.settings_startup_lock, settings.getStartupPassword() },
				{ R.string.settings_enable_logging, settings.getEnableLogging() },
				{ R.string.settings_updates, settings.getAutoUpdate() } };
		List<ListItem> items = new ArrayList<ListItem>();
		for (Object[] row : rows) {
			items.add(settingItem((Integer) row[0], (Boolean) row[1] ? on : off));
		}
		// Rows without a check open their own dialog.
		items.add(settingItem(R.string.settings_custom_datetime, null));
		items.add(settingItem(R.string.export, null));
		items.add(settingItem(R.string.reset, null));

		ListDialog dialog = new ListDialog(this, ResourceHelper.getText(R.string.settings), null);
		dialog.setList(items, new PreferenceActivity$15(this, items, dialog, on, off), false);
		dialog.dismissOnItemClick = false;
		dialog.setOkVisible(false);
		dialog.show();
	}

	/**
	 * A row per reset area; PreferenceActivity$17 restores the one picked.
	 */
	static void resetSettings(PreferenceActivity activity) {
		List<ListItem> items = new ArrayList<ListItem>();
		for (int titleId : new int[] { R.string.all, R.string.password, R.string.theme, R.string.servers, R.string.associations }) {
			items.add(settingItem(titleId, null));
		}
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.reset), ResourceHelper.getText(R.string.are_you_sure));
		dialog.setList(items, new PreferenceActivity$17(activity, items, dialog), false);
		dialog.setOkVisible(false);
		dialog.showForced();
	}

	/**
	 * An empty pattern formats with the locale's default date format; an invalid one gives null.
	 */
	static String formatDate(String pattern) {
		try {
			SimpleDateFormat format = TextUtils.isEmpty(pattern) ? ResourceHelper.createDateFormat(false) : new SimpleDateFormat(pattern, Locale.ENGLISH);
			return format.format(System.currentTimeMillis());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The pattern field previews today's date as it is typed; saving keeps it only if it formats.
	 */
	static void showDatePatternDialog(PreferenceActivity activity) {
		String pattern = AppImpl.settings.getDatePattern();
		AlertDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.settings_custom_datetime), null);
		MiEditText input = dialog.addEditText(R.string.settings_custom_datetime, ResourceHelper.createDateFormat(false).toPattern(), pattern, true);
		TextView preview = dialog.addTextWithWidth(R.string.preview, formatDate(pattern), true, -1);
		input.addTextChangedListener(new PreferenceActivity$16(activity, preview, input));
		dialog.okListener = new SaveInputClickListener(activity, input, dialog);
		dialog.dismissOnOk = false;
		dialog.setOkTextRes(R.string.save).setCancelVisible(true).showForced();
	}

	/**
	 * Asks for the folder to write the backup into: mode 0 is everything, 1 the bookmarks and 2
	 * the skins.
	 */
	public static void exportSettings(BaseActivity activity, int mode) {
		BrowseDialog dialog = new BrowseDialog(activity, ResourceHelper.getText(R.string.export), BrowseDialog.defaultPath, false, false, null);
		dialog.okListener = new TaskRunClickListener(dialog, args -> startExport(mode, (String) args[0]));
		dialog.setOkTextRes(R.string.export);
		dialog.showForced();
	}

	private static boolean startExport(int mode, String folder) {
		new WorkerThread(() -> AppUtils.postToast(AppImpl.settings.exportBackup(mode, folder) ? R.string.done : R.string.failed)).start();
		return true;
	}

	static void dismissAndApply(BrowseDialog dialog, SettingKeys.ArgsPredicate action) {
		dialog.dismiss();
		action.accept(dialog.currentPath);
	}

	/**
	 * Picks a backup file (.mic) and restores it; the browse screen then takes everything on.
	 */
	private void showImportDialog() {
		BrowseDialog dialog = new BrowseDialog(this, ResourceHelper.getText(R.string.import1), BrowseDialog.defaultPath, false, false, Arrays.asList("mic"));
		dialog.selectionListener = new PickListener(dialog, args -> startImport((String) args[0]));
		dialog.setOkVisible(false);
		dialog.show();
	}

	private boolean startImport(String path) {
		new WorkerThread(() -> {
			if (AppImpl.settings.importBackup(path)) {
				runOnUiThread(this::onSettingsImported);
			}
		}).start();
		return true;
	}

	private void onSettingsImported() {
		tasks = null;
		markThemeChanged();
		resultFlags |= 2 | 4 | 8 | 16 | 32 | 64 | 128 | 256;
		setResult(resultFlags);
	}

	/**
	 * Hands the path a browse dialog was left on, or the file tapped in it, to the callback.
	 */
	private static final class PickListener implements BrowseDialog.SelectionListener {
		private final BrowseDialog dialog;
		private final SettingKeys.ArgsPredicate callback;

		PickListener(BrowseDialog dialog, SettingKeys.ArgsPredicate callback) {
			this.dialog = dialog;
			this.callback = callback;
		}

		@Override
		public final void onItemSelected(FileInfo file) {
			dialog.dismiss();
			callback.accept(file.getPath());
		}

		@Override
		public final void onSelectionConfirmed(Set<FileInfo> files) {
		}
	}

	/**
	 * A browse dialog whose OK gives the folder it shows; with pickFile a tapped file is given
	 * instead.
	 */
	final void showFilePicker(SettingKeys.ArgsPredicate callback, boolean pickFile) {
		BrowseDialog dialog = new BrowseDialog(this, ResourceHelper.getText(R.string.choose), BrowseDialog.defaultPath, false, false, null);
		dialog.okListener = new TaskRunClickListener(dialog, callback);
		if (pickFile) {
			dialog.selectionListener = new PickListener(dialog, callback);
		}
		dialog.showForced();
	}

	/**
	 * Adds the picked path as one more line of the sources.
	 */
	static boolean fillEditText(MiEditText editor, Object[] args) {
		CharSequence text = editor.getText();
		editor.setText(TextUtils.isEmpty(text) ? (String) args[0] : text + "\n" + args[0]);
		return true;
	}

	static boolean fillSetText(MiEditText editor, Object[] args) {
		editor.setText((String) args[0]);
		return true;
	}

	static boolean setDateText(AtomicLong counter, TextView label, Object[] args) {
		long time = (Long) args[0];
		counter.set(time);
		label.setText(ResourceHelper.formatDateDetailed(time));
		return true;
	}

	final boolean setDateFromPicker(SettingKeys.ArgsPredicate callback, Object[] args) {
		return callback.accept(args);
	}

	static boolean runCallback(SettingKeys.ArgsPredicate callback) {
		return callback.accept();
	}

	static void doNothing() {
	}

	// Scheduled tasks

	final List<AutoTask> getTasks() {
		if (tasks == null) {
			tasks = new ArrayList<AutoTask>();
			try {
				JSONArray array = new JSONArray(AppImpl.settings.prefs.getString("auto_tasks", "[]"));
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					String raw = object.optString("src");
					tasks.add(new AutoTask(object.optString("action"), object.optLong("time"), object.optString("task"), raw, AppUtils.splitString(raw, '\n', 0, 0),
							object.optString("dst"), object.optString("mode")));
				}
			} catch (JSONException e) {
				DebugLog.logErrorTag(TAG, PathUtils.getErrorMessage(e));
			}
		}
		return tasks;
	}

	final List<AutoTask> getAutoTasks() {
		return getTasks();
	}

	final void saveTasks() {
		JSONArray array = new JSONArray();
		try {
			for (AutoTask task : getTasks()) {
				array.put(task.toJson());
			}
		} catch (JSONException e) {
			DebugLog.logErrorTag(TAG, PathUtils.getErrorMessage(e));
		}
		AppImpl.settings.editor.putString("auto_tasks", array.toString());
		AppImpl.settings.editor.commit();
	}

	final void saveAutoTasks() {
		saveTasks();
	}

	private void showTasksDialog() {
		List<AutoTask> tasks = getTasks();
		List<ListItem> items = new ArrayList<ListItem>();
		Drawable icon = Theme.getDrawable(R.drawable.notification_task, false);
		for (int i = 0; i < tasks.size(); i++) {
			AutoTask task = tasks.get(i);
			String label = ResourceHelper.getActionName(TaskTypes.parseTask(task.task)) + ": " + TextUtils.join(", ", task.sources) + " \u2192 " + task.target;
			ListItem item = new ListItem(i, icon, label, ResourceHelper.formatDateDetailed(task.time));
			item.editable = true;
			items.add(item);
		}
		ListDialog dialog = new ListDialog(this, ResourceHelper.getText(R.string.settings_tasks), items.isEmpty() ? ResourceHelper.getText(R.string.no_item) : null);
		dialog.setListItems(items, new TaskListener(this), 0, new ConfirmRemoveListener(this, dialog), R.drawable.icon_delete, R.string.remove, false);
		dialog.addTextButton(R.string.add, new ResetClickListener(this));
		dialog.setOkVisible(false);
		dialog.show();
	}

	private static final class TaskListener extends ListDialog.ItemListener {
		private final PreferenceActivity activity;

		TaskListener(PreferenceActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void onItemClicked(View v, int position) {
			activity.runCallback(activity.getTasks().get(position));
		}
	}

	/**
	 * The task editor; a null task starts a new one at the current time.
	 */
	final void runCallback(AutoTask task) {
		AtomicLong counter = new AtomicLong(task != null ? task.time : System.currentTimeMillis());
		AlertDialog dialog = new AlertDialog(this, ResourceHelper.getText(R.string.settings_tasks), null);

		int type = task != null ? TaskTypes.parseTask(task.task) : 1;
		MiCombo modeCombo = dialog.createCombo(R.string.type, type == 2 ? 1 : type == 6 ? 2 : 0,
				new Object[] { ResourceHelper.getActionName(1), ResourceHelper.getActionName(2), ResourceHelper.getActionName(6) }, -1, null, false);

		MiEditText sourceField = dialog.createAndAddEditText(R.string.from, ResourceHelper.getText(R.string.from), true,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, task != null ? task.rawSource : null, null, null, -1, -1, false, -1, null, false, false);
		dialog.addButtonText(R.string.files, ResourceHelper.getText(R.string.choose), new EditTextSaveClickListener(this, sourceField));

		MiEditText destField = dialog.addEditText(R.string.to, ResourceHelper.getText(R.string.to), task != null ? task.target : null, false);
		dialog.addButtonText(R.string.folder, ResourceHelper.getText(R.string.choose), new EditTextApplyClickListener(this, destField));

		String mode = task != null ? task.mode : "OVERWRITE";
		MiCombo overwriteCombo = dialog.createCombo(R.string.file_exists, "KEEP_BOTH".equals(mode) ? 1 : "SKIP".equals(mode) ? 2 : 0,
				new Object[] { ResourceHelper.getText(R.string.replace), ResourceHelper.getText(R.string.keep_both), ResourceHelper.getText(R.string.skip) }, -1, null, false);

		TextView timeLabel = dialog.createButtonView(R.string.time, ResourceHelper.formatDateDetailed(counter.get()), null, null, null, SizeUtils.size10, 0, 16, -1);
		timeLabel.setOnClickListener(new ScheduleClickListener(this, counter, timeLabel));

		dialog.okListener = new TaskSubmitClickListener(this, counter, modeCombo, sourceField, destField, overwriteCombo, task);
		dialog.setOkTextRes(R.string.save).setCancelVisible(true).showForced();
	}

	// Buttons: the order of each menu

	private void showButtonsDialog() {
		List<ListItem> menus = new ArrayList<ListItem>();
		for (int i = 0; i <= 21; i++) {
			menus.add(new ListItem(i, null, ResourceHelper.getText(MenuIds.getTitleRes(i))));
		}
		ListDialog dialog = new ListDialog(this, ResourceHelper.getText(R.string.settings_buttons), null);
		dialog.setList(menus, new MenuListener(this, menus), false);
		dialog.setOkVisible(false);
		dialog.show();
	}

	private static final class MenuListener extends ListDialog.ItemListener {
		private final PreferenceActivity activity;
		private final List<ListItem> menus;

		MenuListener(PreferenceActivity activity, List<ListItem> menus) {
			this.activity = activity;
			this.menus = menus;
		}

		@Override
		public final void onItemClicked(View v, int position) {
			activity.showMenuOrderDialog(menus.get(position).id);
		}
	}

	/**
	 * The rows of one menu, dragged into order; the check marks the rows shown.
	 */
	final void showMenuOrderDialog(int requestCode) {
		Drawable on = Theme.getDrawable(R.drawable.btn_check_on, false);
		Drawable off = Theme.getDrawable(R.drawable.btn_check_off, false);
		List<ListItem> items = XmlUtils.parseMenu(this, MenuIds.getMenuRes(requestCode), true, null, null, null);
		for (ListItem item : items) {
			item.secondaryIcon = (Boolean) item.getData(2) ? on : off;
		}
		ListDialog dialog = new ListDialog(this, ResourceHelper.getText(MenuIds.getTitleRes(requestCode)), null);
		dialog.setListAdapter(items, new PreferenceActivity$14(this, items, on, off), 0, null, 0, 0, false, 0, true);
		dialog.dismissOnItemClick = false;
		dialog.okListener = new ApplyRulesClickListener(this, dialog, requestCode);
		dialog.addTextButton(R.string.reset, new ResetConfirmClickListener(this, dialog));
		dialog.setOkTextRes(R.string.save).showForced();
	}

	// Language

	public static void saveLocale(String tag) {
		if (TextUtils.isEmpty(tag)) {
			return;
		}
		AppSettings settings = AppImpl.settings;
		settings.editor.putString("default_locale", tag);
		settings.editor.commit();
		settings.locale = tag;
		ResourceHelper.changeLocale(tag);
	}

	/**
	 * The languages of a folder or a language pack (.mil): a row per values-xx folder, with the
	 * checked flag in slot 0, the tag in slot 1 and the folder in slot 2.
	 */
	static List<ListItem> loadLocaleList(String path, boolean checked, Drawable icon) {
		List<ListItem> items = new ArrayList<ListItem>();
		List<FileInfo> folders = FileOperations.listFiles(path);
		if (folders != null) {
			for (FileInfo folder : folders) {
				ListItem item = folder.remote ? ResourceHelper.createLanguageItem(folder, icon, checked) : null;
				if (item != null) {
					item.icon = icon;
					items.add(item);
				}
			}
		}
		Collections.sort(items);
		return items;
	}

	/**
	 * Copies the checked languages into the locales folder; gives the first one installed, or
	 * null.
	 */
	static String installLocales(List locales, WorkerThread thread) {
		String selected = null;
		File root = AppUtils.fileInFilesDir("locales");
		for (Object o : locales) {
			if (thread.isInterrupted()) {
				break;
			}
			ListItem item = (ListItem) o;
			if (!Boolean.TRUE.equals(item.getData(0))) {
				continue;
			}
			String tag = (String) item.getData(1);
			try {
				File target = new File(root, "values-" + tag);
				target.mkdirs();
				for (FileInfo file : FileOperations.listFiles(((FileInfo) item.getData(2)).getPath())) {
					if (!file.remote) {
						InputStream in = file.openStream(0L);
						StreamUtils.copyStream(in, new FileOutputStream(new File(target, file.getName())), 8192);
					}
				}
				if (selected == null) {
					selected = tag;
				}
			} catch (Exception e) {
				DebugLog.logErrorTag(TAG, PathUtils.getErrorMessage(e));
			}
		}
		return selected;
	}

	/**
	 * Installs every language of the pack at path and switches to the first.
	 */
	public static boolean applyLocale(String path, WorkerThread thread) {
		String selected;
		try {
			selected = installLocales(loadLocaleList(path, true, null), thread);
		} catch (Exception e) {
			// no language pack: not an archive, or a broken one
			DebugLog.logErrorTag(TAG, PathUtils.getErrorMessage(e));
			return false;
		}
		if (selected == null || thread.isInterrupted()) {
			return false;
		}
		saveLocale(selected);
		return true;
	}

	private void showLanguageDialog() {
		Drawable on = Theme.getDrawable(R.drawable.btn_check_on, false);
		Drawable off = Theme.getDrawable(R.drawable.btn_check_off, false);
		String current = AppImpl.settings.getLocale();
		List<ListItem> items = new ArrayList<ListItem>();
		String[] english = ResourceHelper.getLocaleNames("en");
		items.add(new ListItem(0, null, english[0], english[1] + " (en)", new Object[] { true, "en" }));
		File locales = AppUtils.fileInFilesDir("locales");
		locales.mkdirs();
		items.addAll(loadLocaleList(locales.getPath(), true, null));
		for (ListItem item : items) {
			item.icon = current.equals(item.getData(1)) ? on : off;
			item.cachedIcon = item.icon;
		}
		ListDialog dialog = new ListDialog(this, ResourceHelper.getText(R.string.settings_localization), null);
		dialog.setList(items, new PreferenceActivity$2(this, items), false);
		dialog.addTextButton(R.string.web, new ConnectionCheckClickListener(this, dialog));
		dialog.addTextButton(R.string.import1, new DialogActionClickListener(this, dialog));
		dialog.setOkVisible(false);
		dialog.show();
	}

	/**
	 * Picks a language pack file and installs it.
	 */
	final void onLanguageChosen(ListDialog dialog) {
		dialog.dismiss();
		BrowseDialog browser = new BrowseDialog(this, ResourceHelper.getText(R.string.settings_localization), BrowseDialog.defaultPath, false, false, Arrays.asList("mil", "zip"));
		browser.selectionListener = new PickListener(browser, args -> startLocaleInstall((String) args[0]));
		browser.setOkVisible(false);
		browser.show();
	}

	private boolean startLocaleInstall(String path) {
		worker = new WorkerThread(() -> {
			boolean done = applyLocale(path, (WorkerThread) Thread.currentThread());
			runOnUiThread(() -> {
				AppUtils.showToast(this, done ? R.string.done : R.string.failed);
				if (done) {
					markReloadNeeded();
				}
			});
		});
		worker.start();
		return true;
	}

	/**
	 * The download of languages ended: a language was installed and chosen, or none.
	 */
	final void onUpdateFinished(String selected, WorkerThread thread, ListDialog dialog) {
		dialog.dismiss();
		if (worker == thread) {
			worker = null;
		}
		if (thread.isInterrupted()) {
			return;
		}
		AppUtils.showToast(this, selected != null ? R.string.done : R.string.failed);
		if (selected != null) {
			markReloadNeeded();
		}
	}

	// Skins

	final void showSkinsDialog() {
		Map<String, ?> skins = AppSettings.getSkinPrefs();
		String current = AppImpl.settings.getSavedCustomized();
		Drawable on = Theme.getDrawable(R.drawable.btn_check_on, false);
		List<ListItem> items = new ArrayList<ListItem>();
		for (String name : new TreeMap<String, Object>(skins).keySet()) {
			Drawable icon = name.equals(current) ? on : null;
			ListItem item = new ListItem(name.hashCode(), icon, name, new Object[] { name });
			item.icon = icon;
			item.editable = true;
			items.add(item);
		}
		ListDialog dialog = new ListDialog(this, ResourceHelper.getText(R.string.settings_skins), items.isEmpty() ? ResourceHelper.getText(R.string.no_item) : null);
		dialog.setListItems(items, new SkinListener(this, items), 0, new ItemMenuClickListener(this, items, skins, dialog), R.drawable.button_overflow_action, R.string.edit, false);
		dialog.addTextButton(R.string.add, new ShowChooseDialogListener(this, dialog));
		dialog.addTextButton(R.string.export, new ChangeModeListener(this));
		dialog.addTextButton(R.string.edit, view -> {
			dialog.dismiss();
			skinColors = new ArrayList<String>(AppImpl.settings.getCustomThemeValues());
			showSkinEditor(current);
		});
		dialog.addTextButton(R.string.def, view -> {
			dialog.dismiss();
			saveSkin(null, null);
		});
		dialog.setOkVisible(false);
		skinsDialog = dialog;
		dialog.show();
	}

	/**
	 * A tap on a saved skin makes it the theme.
	 */
	private static final class SkinListener extends ListDialog.ItemListener {
		private final PreferenceActivity activity;
		private final List<ListItem> items;

		SkinListener(PreferenceActivity activity, List<ListItem> items) {
			this.activity = activity;
			this.items = items;
		}

		@Override
		public final void onItemClicked(View v, int position) {
			AppImpl.settings.setSavedCustomized((String) items.get(position).getData(0));
			activity.markThemeChanged();
		}
	}

	/**
	 * Opens a skin's values (as saved, or copied) in the editor; a skin that does not decode is
	 * refused.
	 */
	final void applyClipboardSkins(String name, String value) {
		List<String> values = AppSettings.parseSkinList(value);
		if (values == null) {
			AppUtils.showToast(this, R.string.failed);
			return;
		}
		while (values.size() < AppImpl.settings.skinSlots) {
			values.add("");
		}
		skinColors = values;
		showSkinEditor(name);
	}

	private static boolean isColorKey(String key) {
		return key.startsWith("TEXT_") || key.startsWith("BG_") || key.startsWith("TINT_") || key.startsWith("HIGHLIGHT_") || key.startsWith("SYNTAX_");
	}

	private int colorOf(String key) {
		String value = skinColors.get(Theme.indexOfKey(key));
		try {
			return TextUtils.isEmpty(value) ? Theme.parseColor(key, null) : Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			return 1001;
		}
	}

	/**
	 * The editor for skinColors: a row per colour key, which opens the colour picker, and the
	 * three flags. Saving asks for a name when the skin has none.
	 */
	final void showSkinEditor(String name) {
		AlertDialog dialog = new AlertDialog(this, TextUtils.isEmpty(name) ? ResourceHelper.getText(R.string.settings_skins) : name, null);
		View.OnClickListener colorListener = new ItemTextClickListener(this);
		for (String key : Theme.getKeys()) {
			if (isColorKey(key)) {
				TextView label = dialog.createButtonView(Theme.indexOfKey(key) + 1, key, colorListener, null, null, SizeUtils.size10, 0, 16, -1);
				applyTagIcon(label, colorOf(key));
			}
		}
		dialog.addCheckBox(0, "SQUARE_ICONS", "true".equals(skinColors.get(Theme.indexOfKey("SQUARE_ICONS"))), new SquareIconsCheckListener(this));
		dialog.addCheckBox(0, "MENU_OVERLAP_ANCHOR", "true".equals(skinColors.get(Theme.indexOfKey("MENU_OVERLAP_ANCHOR"))), new MenuOverlapCheckListener(this));
		dialog.addCheckBox(0, "BOLD_GRID_PRIMARY_TEXT", "true".equals(skinColors.get(Theme.indexOfKey("BOLD_GRID_PRIMARY_TEXT"))), new BoldGridCheckListener(this));
		dialog.okListener = new NameClickListener(this, name);
		dialog.setOkTextRes(R.string.save).setCancelVisible(true);
		skinsDialog = dialog;
		dialog.show();
	}

	/**
	 * Saves the values as the named skin and makes it the theme; a null name goes back to the
	 * default theme.
	 */
	final void saveSkin(String name, List values) {
		if (name != null) {
			values.set(0, String.valueOf(System.currentTimeMillis()));
			SharedPreferences.Editor editor = getSharedPreferences("Skins", Context.MODE_PRIVATE).edit();
			editor.putString(name, UriDatabase.encryptValue(TextUtils.join(",", values), Crypto.keyFor(true)));
			editor.commit();
		}
		AppImpl.settings.setSavedCustomized(name);
		markThemeChanged();
		AppUtils.showToast(this, R.string.done);
	}

	static boolean copySkinText(String name) {
		Object value = AppSettings.getSkinPrefs().get(name);
		if (value == null) {
			return false;
		}
		AppUtils.copyToClipboard(value.toString());
		AppUtils.postToast(R.string.text_copied);
		return true;
	}

	static void copyLabeledText(PreferenceActivity activity, String text, CharSequence label) {
		AppUtils.copyToClipboard(text);
		AppUtils.showToast(activity, label + ": " + ResourceHelper.getText(R.string.text_copied));
	}

	static boolean copyTextToClipboard(String text) {
		AppUtils.copyToClipboard(text);
		AppUtils.postToast(R.string.text_copied);
		return true;
	}

	/**
	 * Shows the colour as a square beside the label and keeps it in the label's tag.
	 */
	static void applyTagIcon(TextView label, int color) {
		ColorDrawable swatch = new ColorDrawable(color);
		swatch.setBounds(0, 0, SizeUtils.size10 * 2, SizeUtils.size10 * 2);
		label.setCompoundDrawables(null, null, swatch, null);
		label.setTag(color);
	}

	/**
	 * The picker's OK hands the colour to okCallback; its other button runs neutralCallback.
	 */
	static void showColorPicker(BaseActivity activity, String key, int color, int okRes, int neutralRes, SettingKeys.ArgsPredicate okCallback,
			SettingKeys.ArgsPredicate neutralCallback, boolean closeOnSuccess) {
		AlertDialog dialog = new AlertDialog(activity, key, null);
		ColorPaletteView palette = new ColorPaletteView(activity);
		palette.setColor(color);
		dialog.addViewWithMargin(palette, -1, SizeUtils.size10 * 20, SizeUtils.size10);
		dialog.okListener = new ForwardClickListener(palette, closeOnSuccess, okCallback, dialog, activity);
		dialog.dismissOnOk = false;
		dialog.cancelListener = new RunCallbackClickListener(neutralCallback);
		dialog.setOnDismissListener(new DismissRefreshListener(palette));
		dialog.setOkTextRes(okRes).setCancelTextRes(neutralRes).showForced();
	}

	static void applyColorPicker(ColorPaletteView palette, boolean closeOnSuccess, SettingKeys.ArgsPredicate callback, AlertDialog dialog, Activity activity) {
		if (!callback.accept(palette.getColor())) {
			AppUtils.showToast(activity, R.string.failed);
		} else if (closeOnSuccess) {
			dialog.dismiss();
		}
	}

	/**
	 * The palette's swatches are kept for the next picker.
	 */
	static void saveColorPalette(ColorPaletteView palette) {
		List<String> colors = new ArrayList<String>();
		for (int color : palette.swatchColors) {
			colors.add(AppUtils.formatColor(color, true, false));
		}
		AppImpl.settings.putString("COLOR_PALETTE", TextUtils.join(",", colors));
	}

	// Add-ons

	private void showAddonsDialog() {
		List<ListItem> items = AddonRegistry.getInstalledAddonItems(true);
		for (ListItem item : items) {
			item.editable = true;
		}
		ListDialog dialog = new ListDialog(this, ResourceHelper.getText(R.string.settings_addons), items.isEmpty() ? ResourceHelper.getText(R.string.no_item) : null);
		dialog.setListItems(items, new PreferenceActivity$1(this, items), 0, new RemoveAddonClickListener(this, items, dialog), R.drawable.icon_delete, R.string.uninstall, false);
		dialog.addTextButton(R.string.add, new ShowAddonsDialogListener(this, items, dialog));
		dialog.setOkVisible(false);
		dialog.show();
	}

	/**
	 * An add-on's description, with its download (or update) as OK.
	 */
	static void openAddonPage(PreferenceActivity activity, String packageName, boolean installed) {
		AddonRegistry.AddonDescriptor addon = AddonRegistry.AddonDescriptor.findByPackage(packageName);
		if (addon == null) {
			return;
		}
		FormDialog dialog = new AlertDialog(activity, addon.displayName, addon.description);
		dialog.okListener = view -> runInWorker(new ValidateCallback(packageName));
		dialog.setOkTextRes(installed ? R.string.update : R.string.add).setCancelVisible(true).showForced();
	}

	private static void runInWorker(SettingKeys.ArgsPredicate callback) {
		new WorkerThread(() -> AppUtils.postToast(callback.accept() ? R.string.done : R.string.failed)).start();
	}

	/**
	 * Downloads the add-on; one that runs from its own file is kept in place of the old file, the
	 * others go to the package installer.
	 */
	static boolean installAddon(String packageName) {
		AddonRegistry.AddonDescriptor addon = AddonRegistry.AddonDescriptor.findByPackage(packageName);
		if (addon == null) {
			return false;
		}
		try {
			File file = download("addons/" + packageName + ".mia");
			if (addon.forceExternal) {
				addon.apkFile.getParentFile().mkdirs();
				StreamUtils.copyStream(new FileInputStream(file), new FileOutputStream(addon.apkFile), 8192);
				addon.loaded = null;
				return addon.refresh(null);
			}
			return PackageHelper.installOrRemoveApp(file.getPath(), true);
		} catch (Exception e) {
			DebugLog.logErrorTag(TAG, PathUtils.getErrorMessage(e));
			return false;
		}
	}

	/**
	 * Removes an add-on that runs from its own file: the file goes, and the list closes.
	 */
	static void installAddonAndClose(AddonRegistry.AddonDescriptor addon, ListDialog dialog) {
		addon.apkFile.delete();
		addon.dexFile.delete();
		addon.loaded = null;
		addon.installed = false;
		AppUtils.postToast(R.string.done);
		dialog.dismiss();
	}

	// About and updates

	public static String formatVersionInfo(PackageInfo info, int labelRes) {
		return ResourceHelper.getText(labelRes) + " " + info.versionName + " B" + info.versionCode;
	}

	private void showAboutDialog() {
		AlertDialog dialog = new AlertDialog(this, ResourceHelper.getText(R.string.settings_about),
				ResourceHelper.getText(R.string.app_name) + "\n" + formatVersionInfo(PackageHelper.getSelfPackageInfo(), R.string.version));
		dialog.findViewById(R.id.message).setOnLongClickListener(new CopyVersionLongClickListener(this));
		dialog.addButtonText(R.string.settings_updates, ResourceHelper.getText(R.string.settings_updates), view -> checkForUpdates(true));
		dialog.show();
	}

	/**
	 * The address of a file on the download server, which the settings name.
	 */
	static String serverUrl(String path) {
		return AppImpl.settings.getDownloadServer() + "/" + path;
	}

	private static File download(String path) {
		return FileOperations.getInfo(serverUrl(path), false).toFileWithSuffix(null, null);
	}

	/**
	 * Asks the download server which of the app and its add-ons have a newer build, and offers
	 * them. Only a manual check reports that there is none.
	 */
	public static void checkForUpdates(boolean manual) {
		if (!updateRunning.compareAndSet(false, true)) {
			return;
		}
		new WorkerThread(() -> {
			List<JSONObject> updates = new ArrayList<JSONObject>();
			try {
				InputStream in = FileOperations.getInfo(serverUrl("update/version.json"), false).openStream(0L);
				JSONArray entries = new JSONObject(StreamUtils.readTextBuffered(in, 4096)).getJSONArray("items");
				for (int i = 0; i < entries.length(); i++) {
					if (isNewer(entries.getJSONObject(i))) {
						updates.add(entries.getJSONObject(i));
					}
				}
			} catch (Exception e) {
				DebugLog.logErrorTag(TAG, PathUtils.getErrorMessage(e));
			}
			BaseActivity activity = AppImpl.getCurrentActivity();
			if (updates.isEmpty() || activity == null) {
				resetUpdateFlag();
				if (manual) {
					AppUtils.postToast(R.string.not_found);
				}
				return;
			}
			activity.runOnUiThread(() -> showUpdatesDialog(activity, updates));
		}).start();
	}

	private static boolean isNewer(JSONObject entry) {
		String packageName = entry.optString("package");
		AddonRegistry.AddonDescriptor addon = AddonRegistry.AddonDescriptor.findByPackage(packageName);
		PackageInfo info = addon != null && addon.forceExternal ? PackageHelper.getArchivePackageInfo(addon.apkFile.getPath())
				: PackageHelper.getPackageInfo2(packageName, 0);
		return info != null && info.versionCode < entry.optInt("versionCode");
	}

	private static void showUpdatesDialog(BaseActivity activity, List<JSONObject> updates) {
		Drawable on = Theme.getDrawable(R.drawable.btn_check_on, false);
		Drawable off = Theme.getDrawable(R.drawable.btn_check_off, false);
		Set<JSONObject> selection = new LinkedHashSet<JSONObject>(updates);
		List<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < updates.size(); i++) {
			JSONObject entry = updates.get(i);
			ListItem item = new ListItem(i, on, entry.optString("name", entry.optString("package")), entry.optString("versionName"), new Object[] { entry });
			item.icon = on;
			items.add(item);
		}
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.update), null);
		dialog.setList(items, new UpdateToggle(items, selection, on, off), false);
		dialog.dismissOnItemClick = false;
		dialog.okListener = new ApplySelectionListener(selection, activity);
		dialog.setOnDismissListener(ResumeOnDismissListener.instance);
		dialog.setOkTextRes(R.string.update).setCancelVisible(true).showForced();
	}

	private static final class UpdateToggle extends ListDialog.ItemListener {
		private final List<ListItem> items;
		private final Set<JSONObject> selection;
		private final Drawable on, off;

		UpdateToggle(List<ListItem> items, Set<JSONObject> selection, Drawable on, Drawable off) {
			this.items = items;
			this.selection = selection;
			this.on = on;
			this.off = off;
		}

		@Override
		public final void onItemClicked(View v, int position) {
			ListItem item = items.get(position);
			JSONObject entry = (JSONObject) item.getData(0);
			boolean selected = !selection.remove(entry);
			if (selected) {
				selection.add(entry);
			}
			item.icon = selected ? on : off;
			item.cachedIcon = item.icon;
		}
	}

	/**
	 * Downloads the chosen builds and installs them.
	 */
	static void downloadUpdates(Set selection, Activity activity) {
		List<JSONObject> entries = new ArrayList<JSONObject>(selection);
		new WorkerThread(() -> {
			for (JSONObject entry : entries) {
				String packageName = entry.optString("package");
				try {
					File file = download("update/" + entry.optString("file"));
					AddonRegistry.AddonDescriptor addon = AddonRegistry.AddonDescriptor.findByPackage(packageName);
					if (addon != null && addon.forceExternal) {
						StreamUtils.copyStream(new FileInputStream(file), new FileOutputStream(addon.apkFile), 8192);
						addon.loaded = null;
					} else {
						PackageHelper.installOrRemoveApp(file.getPath(), true);
					}
				} catch (Exception e) {
					DebugLog.logErrorTag(TAG, PathUtils.getErrorMessage(e));
					AppUtils.postToast(ResourceHelper.getText(R.string.failed) + ": " + packageName);
				}
			}
		}).start();
	}

	static void resetUpdateFlag() {
		updateRunning.set(false);
	}
}
