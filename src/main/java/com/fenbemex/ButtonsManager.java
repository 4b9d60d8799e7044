package com.fenbemex;

import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.a.a.a.a.j_2;

import app.util.AppUtils;
import app.util.WorkerThread;
import app.util.IntentUtils;
import app.util.PathUtils;
import app.util.SortPrefs;
import app.util.ViewPrefs;
import app.util.ViewTinter;

import com.fenbemex.activities.PreferenceActivity;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.InfoDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.dialog.SearchDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveFileSystem;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.DelayedProgressCallback;
import com.fenbemex.resources.DeleteConfirmDialog;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.RenameHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SearchClickListener;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;
import com.fenbemex.widgets.MiImageView;
import com.fenbemex.widgets.PageGridView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The browse screen's bars: the path bar with the item count in the top bar, and the tool bar
 * under the pages. Taps on their buttons, and on the rows of their popups, come to onButtonClick.
 * No anonymous classes here: ButtonsManager$4 is the class it hands its bottom bar to.
 */
public final class ButtonsManager {

	// Tool bar buttons; menu rows come with their R.id values, which never are this small.
	static final int BUTTON_UP = 1, BUTTON_SORT = 2, BUTTON_VIEW = 3, BUTTON_SELECT_ALL = 4, BUTTON_HIDDEN = 5, BUTTON_NEW_TAB = 6,
			BUTTON_REFRESH = 7, BUTTON_FIND = 8, BUTTON_TASKS = 9, BUTTON_CREATE = 10, BUTTON_TABS = 11;
	// Rows of the item menu that have no R.id of their own.
	static final int ACTION_OPEN_WITH = 12, ACTION_COPY_PATH = 13, ACTION_COPY_NAME = 14, ACTION_NOMEDIA = 15;
	static final int ACTION_SEND_TO = 16, ACTION_WAKE_ON_LAN = 17;
	static final int BUTTON_SERVERS = 18, BUTTON_CLOSE_TAB = 19;
	static final int ACTION_LOCK = 20;

	final NavigationHub owner;
	final Handler taskHandler = new Handler(Looper.getMainLooper());
	final Animation fadeIn = new AlphaAnimation(0f, 1f);
	EditText findBox;
	ImageView clearButton;
	TextView countView;
	Point countPoint;
	boolean collapsed;
	View bottomBar;
	private LinearLayout pathBar;
	private HorizontalScrollView pathScroll;
	private ImageView viewButton, sortButton, tasksButton;
	private boolean active = true;

	ButtonsManager(NavigationHub owner) {
		this.owner = owner;
		fadeIn.setDuration(200L);
	}

	/**
	 * Builds the path bar into the top bar and the tool bar at the foot of the page.
	 */
	final void attach(ViewGroup topBar, ViewGroup page) {
		int tint = Theme.getColor("TINT_BAR_MAIN_ICONS", "#ffffff");
		// The theme's main bar background; FenbemexActivity.updateBarHeight gives it to the other screens' bars.
		ViewTinter.setBackground(topBar, Theme.getMainBarBg());

		pathScroll = new HorizontalScrollView(owner.activity);
		pathScroll.setHorizontalScrollBarEnabled(false);
		pathScroll.setFillViewport(true);
		pathBar = new LinearLayout(owner.activity);
		pathBar.setGravity(Gravity.CENTER_VERTICAL);
		pathScroll.addView(pathBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pathScroll.setOnLongClickListener(new NavbarLongClickListener(this));
		topBar.addView(pathScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

		findBox = new MiEditText(owner.activity);
		findBox.setSingleLine(true);
		findBox.setVisibility(View.GONE);
		findBox.setTextColor(tint);
		findBox.addTextChangedListener(new FindWatcher(this));
		topBar.addView(findBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		// The find box's clear button shows while the box holds text.
		clearButton = new MiImageView(owner.activity);
		clearButton.setScaleType(ImageView.ScaleType.CENTER);
		clearButton.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_clear));
		clearButton.setTag(ResourceHelper.getText(R.string.clear));
		clearButton.setVisibility(View.GONE);
		clearButton.setOnClickListener(new ClearSearchClickListener(this, clearButton));
		topBar.addView(clearButton, new LinearLayout.LayoutParams(SizeUtils.toggleWidth, ViewGroup.LayoutParams.MATCH_PARENT));

		countView = new TextView(owner.activity);
		countView.setTextColor(tint);
		countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.secondaryTextSize);
		countView.setGravity(Gravity.CENTER_VERTICAL);
		countView.setPadding(SizeUtils.size10, 0, SizeUtils.size10, 0);
		countView.setOnClickListener(this::showItemMenu);
		topBar.addView(countView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout toolBar = new LinearLayout(owner.activity);
		toolBar.setGravity(Gravity.CENTER);
		ViewTinter.setBackground(toolBar, Theme.getDrawable(R.drawable.bar_tools, true));
		addButton(toolBar, BUTTON_UP, R.drawable.button_up, R.string.back).setOnLongClickListener(owner.activity::showBackMenu);
		sortButton = addButton(toolBar, BUTTON_SORT, R.drawable.button_sort_name_az, R.string.sort);
		viewButton = addButton(toolBar, BUTTON_VIEW, R.drawable.button_view_list_detailed, R.string.view);
		addButton(toolBar, BUTTON_SELECT_ALL, R.drawable.button_select_all, R.string.select_all);
		addButton(toolBar, BUTTON_HIDDEN, R.drawable.icon_invisible, R.string.hidden);
		addButton(toolBar, BUTTON_FIND, R.drawable.button_search, R.string.find).setOnLongClickListener(this::showFindModes);
		addButton(toolBar, BUTTON_CREATE, R.drawable.button_add, R.string.new1);
		addButton(toolBar, BUTTON_NEW_TAB, R.drawable.button_new_tab, R.string.new_tab);
		addButton(toolBar, BUTTON_REFRESH, R.drawable.button_refresh, R.string.refresh);
		addButton(toolBar, BUTTON_SERVERS, R.drawable.button_servers, R.string.servers);
		// The tasks button is tinted as the top bar's icons are, so it sits there.
		tasksButton = addButton((LinearLayout) topBar, BUTTON_TASKS, R.drawable.button_tasks, R.string.file_operation);
		tasksButton.setLayoutParams(new LinearLayout.LayoutParams(SizeUtils.toggleWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		tasksButton.setVisibility(View.GONE);
		page.addView(toolBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.barHeightTool));
		bottomBar = toolBar;
	}

	private ImageView addButton(LinearLayout bar, int id, int icon, int label) {
		MiImageView button = new MiImageView(owner.activity);
		button.setId(id);
		button.setScaleType(ImageView.ScaleType.CENTER);
		button.setImageDrawable(Theme.getDrawableOrError(icon));
		button.setTag(ResourceHelper.getText(label));
		button.setOnClickListener(new ActionClickListener(this));
		button.setOnLongClickListener(owner.activity.longClickListener);
		bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		return button;
	}

	/**
	 * A tool bar button or a popup row.
	 */
	final void onButtonClick(int id, View view) {
		if (!active) {
			return;
		}
		// A row of a popup was chosen: the popup closes.
		owner.activity.popup.popup.window.dismiss();
		PageGridView grid = owner.activity.getActiveGrid();
		switch (id) {
			case BUTTON_UP:
				owner.goUp(grid, false);
				break;
			case BUTTON_SORT:
				owner.showSortMenu(grid);
				break;
			case BUTTON_VIEW:
				owner.showViewMenu(grid);
				break;
			case BUTTON_SELECT_ALL:
				// A second tap, with everything selected, clears the selection.
				if (grid.getCount() > 0 && grid.getIAdapter().getSelectedCount() == grid.getCount()) {
					owner.clearSelection();
				} else {
					owner.selectAll(grid);
				}
				break;
			case BUTTON_HIDDEN:
				owner.showHiddenDialog(grid);
				break;
			case BUTTON_FIND:
				setCollapsed(!collapsed);
				break;
			case BUTTON_NEW_TAB:
				owner.addTab(grid.getIAdapter().currentDir);
				break;
			case BUTTON_REFRESH:
			case R.id.menu_refresh:
				owner.load(grid, null);
				break;
			case BUTTON_TASKS:
				showTasks(view);
				break;
			case BUTTON_CREATE:
				owner.showCreateMenu(grid);
				break;
			case BUTTON_TABS:
				owner.showTabsDialog();
				break;
			case BUTTON_SERVERS:
				owner.showServersMenu(grid);
				break;
			case BUTTON_CLOSE_TAB:
				owner.closeTab(owner.activity.pager.getFocusedPage());
				break;
			case R.id.overflow:
				showTabMenu(view);
				break;
			case R.id.menu_duplicates:
				owner.findDuplicates(grid);
				break;
			case R.id.menu_analyze:
				owner.analyzeFolder(grid);
				break;
			case R.id.menu_charset:
				owner.showArchiveCharsets(grid.getIAdapter().currentDir);
				break;
			case R.id.menu_add_to: {
				List<FileInfo> selected = grid.getIAdapter().getSelectedItems();
				owner.showAddToDialog(selected.isEmpty() ? grid.getIAdapter().getCurrentItem() : selected.get(0));
				break;
			}
			case R.id.menu_enter_path: {
				FormDialog dialog = new AlertDialog(owner.activity, ResourceHelper.getText(R.string.enter_path), null);
				MiEditText field = dialog.addEditText(R.string.enter_path, ResourceHelper.getText(R.string.enter_path), grid.getIAdapter().currentDir, true);
				dialog.okListener = new PathEnterClick(owner, field, dialog);
				dialog.dismissOnOk = false;
				dialog.show();
				break;
			}
			case R.id.menu_add_to_top:
				AppUtils.showToast(owner.activity, owner.buildUri(grid.getIAdapter().currentDir, 4) != null ? R.string.done : R.string.failed);
				owner.reloadBookmarks(owner.bookmarkList);
				break;
			case R.id.menu_settings:
				// Request 111: the settings screen's result code says what to refresh.
				IntentUtils.startForResult(owner.activity, new Intent(owner.activity, PreferenceActivity.class), 111);
				break;
			case R.id.menu_copy:
			case R.id.menu_cut:
				// The target dialog asks where to, and copies or moves there.
				owner.showTargetDialog(id == R.id.menu_copy ? R.string.copy : R.string.move, null, new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems()));
				owner.clearSelection();
				break;
			case R.id.menu_archive:
			case R.id.menu_extract: {
				// Archive asks for its options on the shown folder at once; extract waits in the
				// tasks list, and a tap on it there (paste) asks where in the shown folder.
				Set<FileInfo> selected = new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems());
				int taskId = owner.startTask(selected, id == R.id.menu_archive ? 6 : 5, false);
				owner.clearSelection();
				if (id == R.id.menu_archive) {
					owner.controller.dispatch(6, grid.getIAdapter().currentDir, grid.getIAdapter().storage, null);
				} else {
					updateTasksVisibility(taskId, true);
				}
				break;
			}
			case R.id.menu_encrypt:
			case R.id.menu_decrypt: {
				// Both ask for the key (decrypt also where to) and write into the shown folder.
				int type = id == R.id.menu_encrypt ? 7 : 8;
				owner.startTask(new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems()), type, false);
				owner.clearSelection();
				owner.controller.dispatch(type, grid.getIAdapter().currentDir, grid.getIAdapter().storage, null);
				break;
			}
			case R.id.menu_undo_recycle:
				// The chosen delete batch goes back where it came from, with a progress dialog.
				owner.getTaskManager().showUndoDialog(owner.activity, batches -> ProgressDialogHelper.showProgressDialog(owner.activity, new BatchOperationTask(owner, batches)));
				break;
			case R.id.menu_rename:
				new RenameHelper().show(owner.activity, new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems()), owner.renameCallback);
				owner.clearSelection();
				break;
			case R.id.menu_delete: {
				Set<FileInfo> selected = new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems());
				new DeleteConfirmDialog().show(selected, owner.activity, new PropertiesApplier(owner, selected));
				owner.clearSelection();
				break;
			}
			case R.id.menu_details:
				new InfoDialog(owner.activity, owner, grid.getIAdapter().getSelectedItems()).show();
				break;
			case R.id.menu_share: {
				List<FileInfo> selected = grid.getIAdapter().getSelectedItems();
				if (selected.size() == 1) {
					new SingleItemSelectListener(owner, selected.get(0)).onClick(view);
				} else {
					owner.sendItemsToApp(new LinkedHashSet<FileInfo>(selected));
				}
				break;
			}
			case ACTION_OPEN_WITH: {
				// Open as a type, then an app; the second entry lets the app chooser remember it (ComboConfirmListener).
				FormDialog dialog = new AlertDialog(owner.activity, ResourceHelper.getText(R.string.open_with), null);
				dialog.addComboWithItems(R.string.type, 0, new Object[] { ResourceHelper.getText(R.string.open_as), ResourceHelper.getText(R.string.remember) }, -1, null, false);
				dialog.okListener = new ComboConfirmListener(owner, dialog, new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems()));
				dialog.dismissOnOk = false;
				dialog.show();
				break;
			}
			case ACTION_COPY_PATH:
			case ACTION_COPY_NAME: {
				StringBuilder text = new StringBuilder();
				for (FileInfo item : grid.getIAdapter().getSelectedItems()) {
					text.append(text.length() > 0 ? "\n" : "").append(id == ACTION_COPY_PATH ? item.path : item.getName());
				}
				AppUtils.copyToClipboard(text);
				AppUtils.showToast(owner.activity, R.string.text_copied);
				break;
			}
			case ACTION_SEND_TO:
				owner.sendToDevice(new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems()), grid);
				break;
			case ACTION_WAKE_ON_LAN:
				new WorkerThread(new app.util.WakeOnLanTask(grid.getIAdapter().path)).start();
				break;
			case ACTION_LOCK:
				owner.showFolderLock(grid, grid.getIAdapter().getSelectedItems().get(0).path);
				owner.clearSelection();
				break;
			case ACTION_NOMEDIA:
				new WorkerThread(new NoMediaCreator(new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems()))).start();
				break;
			case R.id.menu_metadata:
			case R.id.menu_tags:
				owner.showMetadata(new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems()), id == R.id.menu_tags);
				break;
			case R.id.menu_cover: {
				List<FileInfo> pair = grid.getIAdapter().getSelectedItems();
				int audio = pair.get(0).type == 32768 ? 0 : 1;
				owner.showCoverDialog(pair.get(audio), pair.get(1 - audio));
				break;
			}
			case R.id.menu_install:
			case R.id.menu_uninstall:
				new WorkerThread(new PackageOperationTask(owner, new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems()), id == R.id.menu_install, grid)).start();
				break;
			case R.id.menu_set_as:
				owner.showSetAsDialog(grid.getIAdapter().getSelectedItems().get(0));
				break;
			case R.id.menu_merge:
				owner.showMergeDialog(new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems()));
				break;
			case R.id.menu_playlist:
				owner.showPlaylistDialog(new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems()), grid);
				break;
			case R.id.menu_open_copy:
			case R.id.menu_share_copy:
				owner.showSharedPathDialog(new LinkedHashSet<FileInfo>(grid.getIAdapter().getSelectedItems()), id == R.id.menu_share_copy);
				break;
			case R.id.menu_keep_type:
				owner.showKeepTypeDialog();
				break;
			case R.id.menu_execute:
				owner.showCommandDialog(grid);
				break;
			case R.id.menu_repair:
			case R.id.menu_rewrite:
				ProgressDialogHelper.showProgressDialog(owner.activity, new RepairOrRewriteTask(id == R.id.menu_repair, grid.getIAdapter().storage));
				break;
			case R.id.menu_send_log:
				// The log is gathered on the hub's worker, which PasteRunnable ends once it is handed on.
				owner.worker = new WorkerThread(new PasteRunnable(owner));
				owner.worker.start();
				break;
			case R.id.menu_search:
				if (MediaStoreHelper.categoryOfPath(grid.getIAdapter().currentDir) > 0) {
					// A category's grid searches the whole category, as many names as Max asks.
					FormDialog dialog = new AlertDialog(owner.activity, ResourceHelper.getText(R.string.search), null);
					dialog.addInput(R.string.global_search_hint, 1, null).addInput(R.string.max, 2, null);
					dialog.okListener = new SearchClickListener(owner.activity, MediaStoreHelper.categoryOfPath(grid.getIAdapter().currentDir), dialog);
					dialog.show();
					break;
				}
				new SearchDialog(owner.activity, null, 0L, 0L, 0L, 0L, new DelayedProgressCallback(grid, grid.getIAdapter().currentDir, new ClearTagCallback(owner, grid))).show();
				break;
			case R.id.menu_refresh_media_store:
				MediaStoreHelper.forceAddMediaEntry(grid.getIAdapter().getCurrentItem());
				break;
			case R.id.menu_folder_delete: {
				Set<FileInfo> folder = new LinkedHashSet<FileInfo>();
				folder.add(grid.getIAdapter().getCurrentItem());
				// Once deleted, the grids that showed it open its parent (LabelUpdateTask).
				new DeleteConfirmDialog().show(folder, owner.activity, new PropertiesApplier(owner, folder));
				break;
			}
			case R.id.menu_folder_properties: {
				List<FileInfo> items = new ArrayList<FileInfo>();
				items.add(grid.getIAdapter().getCurrentItem());
				new InfoDialog(owner.activity, owner, items).show();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Enabled while the drawer is closed.
	 */
	final void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Collapsed, the path bar gives way to the find box; expanding empties the box first through
	 * its clear button, which takes the filter off the grid.
	 */
	final void setCollapsed(boolean collapsed) {
		PageGridView grid = owner.activity.getActiveGrid();
		if (!collapsed) {
			clearButton.performClick();
			AppUtils.updateKeyboard(owner.activity, findBox, false);
		}
		this.collapsed = collapsed;
		pathScroll.setVisibility(collapsed ? View.GONE : View.VISIBLE);
		findBox.setVisibility(collapsed ? View.VISIBLE : View.GONE);
		if (collapsed) {
			updateFindHint();
			findBox.requestFocus();
			findBox.post(new ShowPopupRunnable(this));
		} else {
			updatePath(grid);
		}
	}

	/**
	 * The find box filters the active grid's items by name.
	 */
	final void onFindTextChanged(String text) {
		if (!collapsed) {
			return;
		}
		clearButton.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
		PageGridView grid = owner.activity.getActiveGrid();
		Point counts = grid.getIAdapter().filter(text, SearchDialog.getSearchMode());
		grid.getIAdapter().notifyDataSetChanged();
		grid.setShowEmptyMessage(grid.getCount() == 0);
		if (counts != null) {
			showCount(counts, grid, false);
		}
	}

	/**
	 * The hint names the match mode: contains, prefix, ...
	 */
	final void updateFindHint() {
		findBox.setHint(ResourceHelper.getText(R.string.type_to_filter) + " (" + ResourceHelper.getText(SearchDialog.getSearchMode()) + ")");
	}

	/**
	 * A long press on Find lists the find box's match modes; the one picked is kept
	 * (SearchResultClickListener).
	 */
	final boolean showFindModes(View anchor) {
		owner.activity.popup.setAdapter(new MenuItemAdapter<String>(owner.activity, ArchiveResolver.getSearchModeNames()), 0);
		owner.activity.popup.setOnItemClickListener(new SearchResultClickListener(this));
		owner.activity.popup.showAt(anchor);
		return true;
	}

	final void updateFindText(GridBase adapter) {
		String label = adapter.getLabel();
		if (!TextUtils.equals(label, findBox.getText())) {
			findBox.setText(label == null ? "" : label);
		}
	}

	/**
	 * Shows the grid's folder in the path bar and its name on its tab.
	 */
	final void updatePath(PageGridView grid) {
		if (grid.getIAdapter() == null || pathBar == null) {
			return;
		}
		new BrowsePathRunnable(this, grid.getIAdapter().currentDir, grid).run();
		updateViewButtons(grid);
	}

	/**
	 * One crumb per folder of the path; a tap on a crumb opens that folder in the active grid.
	 */
	final void updatePathDrawables(String title, String path) {
		pathBar.removeAllViews();
		List<String> crumbs = new ArrayList<String>();
		for (String dir = path; !TextUtils.isEmpty(dir); ) {
			crumbs.add(0, dir);
			String parent = AppUtils.getParentPath(dir);
			if (parent == null || parent.equals(dir)) {
				break;
			}
			dir = parent;
		}
		int tint = Theme.getColor("TINT_BAR_MAIN_ICONS", "#ffffff");
		Storages.Storage storage = AppImpl.storage.getStorageForPath(path);
		for (String crumb : crumbs) {
			// Crumbs above the storage root are left out; the root shows its label.
			if (storage != null && !"/".equals(storage.path) && !Storages.isPathInside(crumb, storage.path)) {
				continue;
			}
			TextView view = new TextView(owner.activity);
			boolean root = storage != null && crumb.equals(storage.path);
			String name = root ? storage.label : PathUtils.getFileName(crumb);
			view.setText(TextUtils.isEmpty(name) ? "/" : (pathBar.getChildCount() > 0 ? "\u203a " : "") + name);
			view.setTextColor(tint);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setPadding(SizeUtils.size5, 0, SizeUtils.size5, 0);
			view.setTag(crumb);
			if (crumb.equals(path)) {
				view.setOnClickListener(this::showFolderPopup);
			} else {
				view.setOnClickListener(v -> owner.openDirectory(owner.activity.getActiveGrid(), (String) v.getTag()));
			}
			view.setOnLongClickListener(new NavbarLongClickListener(this));
			pathBar.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		pathBar.setContentDescription(title);
		pathScroll.post(() -> pathScroll.fullScroll(View.FOCUS_RIGHT));
	}

	/**
	 * The sort and view buttons show the grid's current sort and view mode.
	 */
	public final void updateViewButtons(PageGridView grid) {
		if (viewButton == null || grid.getIAdapter() == null) {
			return;
		}
		viewButton.setImageDrawable(Theme.getDrawableOrError(ViewPrefs.getViewModeIcon(grid.getIAdapter().gridConfig.viewMode)));
		SortPrefs.SortOptions options = grid.getIAdapter().getSortMode();
		sortButton.setImageDrawable(Theme.getDrawableOrError(SortPrefs.getSortIconRes(options != null ? options.sortMode : 0)));
	}

	/**
	 * The count in the top bar: "n selected" while there is a selection, else the folders and
	 * files of the grid.
	 */
	final void updateCount(PageGridView grid) {
		GridBase adapter = grid.getIAdapter();
		if (adapter == null || countView == null) {
			return;
		}
		Point counts = new Point();
		for (FileInfo item : adapter.getItems()) {
			if (item.remote) {
				counts.y++;
			} else {
				counts.x++;
			}
		}
		showCount(counts, grid, false);
	}

	/**
	 * The selection bar's refresh after the grid changed.
	 */
	public final void update(PageGridView grid, boolean animate) {
		if (grid == owner.activity.getActiveGrid()) {
			updateCount(grid);
		}
	}

	/**
	 * The selection bar's selection: the active grid selects exactly these items.
	 */
	public final void setSelection(Set<FileInfo> items, boolean animate) {
		owner.setSelection(owner.activity.getActiveGrid(), items);
	}

	final void showCount(Point counts, PageGridView grid, boolean animate) {
		if (grid.getIAdapter().getSelectedCount() > 0) {
			// Files in x, folders in y, as the item count shows them: "1 folder, 2 files selected".
			Point selected = new Point();
			for (FileInfo item : grid.getIAdapter().getSelectedItems()) {
				if (item.remote) {
					selected.y++;
				} else {
					selected.x++;
				}
			}
			collapsedCount(ResourceHelper.getString2(R.string.x_selected, new Object[] { ResourceHelper.formatItemCount(selected) }));
			return;
		}
		new SearchPositionRunnable(this, counts, grid, animate).run();
	}

	private void collapsedCount(String text) {
		countPoint = null;
		setCountText(text);
		setCountIcon(false);
	}

	final void setCountText(String text) {
		countView.setText(text);
	}

	final void setCountIcon(boolean show) {
		countView.setCompoundDrawablesWithIntrinsicBounds(show ? Theme.getDrawable(R.drawable.sign_bookmark, false) : null, null, null, null);
	}

	/**
	 * The tool bar follows the grid's scrolling by this many pixels.
	 */
	final void setToolBarOffset(int offset) {
		if (bottomBar != null) {
			bottomBar.setTranslationY(offset);
		}
	}

	/**
	 * Slides the tool bar back in after the grid scrolled it away.
	 */
	final void resetToolBar() {
		if (bottomBar == null || bottomBar.getTranslationY() == 0) {
			return;
		}
		j_2 animator = j_2.a(bottomBar, "translationY", new float[] { bottomBar.getTranslationY(), 0f });
		animator.a(200L);
		animator.a(new ButtonsManager$4(this));
		animator.a(new ViewInvalidateListener(this));
		animator.a();
	}

	/**
	 * The tasks button shows while any task is listed.
	 */
	final void updateTasksVisibility(int taskId, boolean show) {
		if (tasksButton != null) {
			tasksButton.setVisibility(show || !NavigationHub.getHistoryItems().isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The tasks popup: one row per task; a long press unfolds a task's files, the row's button
	 * removes the task.
	 */
	final void showTasks(View anchor) {
		List<ListItem> items = new ArrayList<ListItem>();
		for (TaskTypes.OperationTask task : NavigationHub.getHistoryItems()) {
			items.add(new ListItem(task.id, Theme.getDrawable(R.drawable.button_tasks, false), TaskTypes.nameOf(task.type)));
		}
		if (items.isEmpty()) {
			updateTasksVisibility(-1, false);
			return;
		}
		items.add(new ListItem(13657, Theme.getDrawable(R.drawable.button_clear, false), ResourceHelper.getText(R.string.clear)));
		MenuItemAdapter<ListItem> adapter = new MenuItemAdapter<ListItem>(owner.activity, items, R.dimen.popup_item_height, 0);
		adapter.setIconRes(new PopupItemClickListener(this, adapter), R.drawable.button_clear, R.string.remove);
		owner.activity.popup.setAdapter(adapter, 0);
		owner.activity.popup.setOnItemClickListener(new ItemClickActionListener(this, owner.activity.getActiveGrid()));
		owner.activity.popup.showAt(anchor);
		// The popup's list exists once it is shown.
		if (owner.activity.popup.popup.listView != null) {
			owner.activity.popup.popup.listView.setOnItemLongClickListener(new ItemLongClickToggleListener(this, items, adapter));
		}
	}

	/**
	 * The item menu under the count: with a selection, what can be done with the selected items;
	 * without one, the search, the bookmark and the properties of the grid's folder.
	 */
	final void showItemMenu(View anchor) {
		PageGridView grid = owner.activity.getActiveGrid();
		List<ListItem> items = new ArrayList<ListItem>();
		if (grid.getIAdapter().getSelectedCount() > 0) {
			items.add(new ListItem(R.id.menu_copy, Theme.getDrawable(R.drawable.button_copy, false), ResourceHelper.getText(R.string.copy)));
			items.add(new ListItem(R.id.menu_cut, Theme.getDrawable(R.drawable.button_move, false), ResourceHelper.getText(R.string.cut)));
			items.add(new ListItem(R.id.menu_rename, Theme.getDrawable(R.drawable.button_rename, false), ResourceHelper.getText(R.string.rename)));
			items.add(new ListItem(R.id.menu_delete, Theme.getDrawable(R.drawable.button_delete, false), ResourceHelper.getText(R.string.delete)));
			items.add(new ListItem(R.id.menu_details, Theme.getDrawable(R.drawable.button_info, false), ResourceHelper.getText(R.string.properties)));
			items.add(new ListItem(R.id.menu_share, Theme.getDrawable(R.drawable.button_share, false), ResourceHelper.getText(R.string.share)));
			items.add(new ListItem(ACTION_SEND_TO, null, ResourceHelper.getText(R.string.send_to)));
			items.add(new ListItem(ACTION_OPEN_WITH, null, ResourceHelper.getText(R.string.open_with)));
			items.add(new ListItem(ACTION_COPY_PATH, null, ResourceHelper.getText(R.string.copy) + ": " + ResourceHelper.getText(R.string.path)));
			items.add(new ListItem(ACTION_COPY_NAME, null, ResourceHelper.getText(R.string.copy) + ": " + ResourceHelper.getText(R.string.name)));
			items.add(new ListItem(ACTION_NOMEDIA, null, ".nomedia"));
			items.add(new ListItem(R.id.menu_add_to, Theme.getDrawable(R.drawable.icon_bookmark, false), ResourceHelper.getText(R.string.add)));
			items.add(new ListItem(R.id.menu_archive, null, ResourceHelper.getText(R.string.archive)));
			FileInfo first = grid.getIAdapter().getSelectedItems().get(0);
			if (first.type == 262144 || ArchiveResolver.archiveTypes.containsKey(first.path)) {
				items.add(new ListItem(R.id.menu_extract, null, ResourceHelper.getText(R.string.extract)));
			}
			// One local folder can be locked with a key (remote marks a folder).
			if (grid.getIAdapter().getSelectedCount() == 1 && first.remote && first.path.startsWith("/")) {
				items.add(new ListItem(ACTION_LOCK, null, ResourceHelper.getText(R.string.lock)));
			}
			items.add(new ListItem(R.id.menu_encrypt, null, ResourceHelper.getText(R.string.encrypt)));
			items.add(new ListItem(R.id.menu_decrypt, null, ResourceHelper.getText(R.string.decrypt)));
			items.add(new ListItem(R.id.menu_metadata, null, ResourceHelper.getText(R.string.metadata)));
			List<FileInfo> selected = grid.getIAdapter().getSelectedItems();
			if (first.type == 32768) {
				items.add(new ListItem(R.id.menu_tags, null, ResourceHelper.getText(R.string.edit_tag)));
				items.add(new ListItem(R.id.menu_set_as, null, ResourceHelper.getText(R.string.menu_set_as)));
				items.add(new ListItem(R.id.menu_playlist, null, ResourceHelper.getText(R.string.playlist)));
			}
			// An image and an audio file: their types are single bits, so only these two add up so.
			if (selected.size() == 2 && selected.get(0).type + selected.get(1).type == 32768 + 16384) {
				items.add(new ListItem(R.id.menu_cover, null, ResourceHelper.getText(R.string.set_as_cover)));
			}
			if (first.type == 524288) {
				items.add(new ListItem(R.id.menu_install, null, ResourceHelper.getText(R.string.install)));
				items.add(new ListItem(R.id.menu_uninstall, null, ResourceHelper.getText(R.string.uninstall)));
			}
			if (selected.size() > 1) {
				items.add(new ListItem(R.id.menu_merge, null, ResourceHelper.getText(R.string.merge)));
				items.add(new ListItem(R.id.menu_keep_type, null, ResourceHelper.getText(R.string.filter)));
			}
			// A file of an archive, a server or a cloud goes to other apps as a temporary copy or a link.
			if (!(first.provider instanceof FileSystemProvider)) {
				items.add(new ListItem(R.id.menu_open_copy, null, ResourceHelper.getText(R.string.open_copy)));
				items.add(new ListItem(R.id.menu_share_copy, null, ResourceHelper.getText(R.string.share_copy)));
			}
		} else {
			items.add(new ListItem(R.id.menu_search, Theme.getDrawable(R.drawable.button_search, false), ResourceHelper.getText(R.string.search)));
			items.add(new ListItem(R.id.menu_add_to_top, Theme.getDrawable(R.drawable.icon_bookmark, false), ResourceHelper.getText(R.string.bookmarks)));
			items.add(new ListItem(R.id.menu_folder_properties, Theme.getDrawable(R.drawable.button_info, false), ResourceHelper.getText(R.string.properties)));
			items.add(new ListItem(R.id.menu_execute, null, ResourceHelper.getText(R.string.execute)));
			if (grid.getIAdapter().storage instanceof ArchiveFileSystem) {
				items.add(new ListItem(R.id.menu_repair, null, ResourceHelper.getText(R.string.repair)));
				items.add(new ListItem(R.id.menu_rewrite, null, ResourceHelper.getText(R.string.rewrite)));
			}
			items.add(new ListItem(R.id.menu_send_log, null, ResourceHelper.getText(R.string.send_log)));
			// A saved server with a MAC (SMB's "mac" setting) can be woken from its folders.
			UriRecord server = AppImpl.database.getServer(Storages.toRootUri(grid.getIAdapter().path), 14);
			if (server != null && !TextUtils.isEmpty(server.getProperties().getProperty("mac"))) {
				items.add(new ListItem(ACTION_WAKE_ON_LAN, null, ResourceHelper.getText(R.string.wake_on_lan)));
			}
		}
		owner.activity.popup.setAdapter(new MenuItemAdapter<ListItem>(owner.activity, items, R.dimen.popup_item_height, 0), 0);
		// The selection's rows, or those of the shown folder (its address).
		owner.activity.popup.setOnItemClickListener(grid.getIAdapter().getSelectedCount() > 0 ? new RecentItemClickListener(this, items) : new AddressItemClickListener(this, items));
		owner.activity.popup.showAt(anchor);
	}

	/**
	 * The path bar's folder popup, on a tap on the shown folder: the folders from the deepest one
	 * visited below it up to the storage root; a pick opens it (PathItemClickListener).
	 */
	final void showFolderPopup(View anchor) {
		PageGridView grid = owner.activity.getActiveGrid();
		String deepest = grid.getIAdapter().filterPath != null ? grid.getIAdapter().filterPath : grid.getIAdapter().currentDir;
		Storages.Storage storage = AppImpl.storage.getStorageForPath(deepest);
		List<ListItem> items = new ArrayList<ListItem>();
		for (String dir = deepest; !TextUtils.isEmpty(dir); dir = AppUtils.getParentPath(dir)) {
			items.add(new ListItem(dir.hashCode(), Theme.getDrawable(R.drawable.icon_folder, false), NavigationHub.getDisplayName(dir), null, new Object[] { dir }));
			if ((storage != null && dir.equals(storage.path)) || dir.equals(AppUtils.getParentPath(dir))) {
				break;
			}
		}
		owner.activity.popup.setAdapter(new MenuItemAdapter<ListItem>(owner.activity, items, R.dimen.popup_item_height, 0), 0);
		owner.activity.popup.setOnItemClickListener(new PathItemClickListener(this, grid));
		owner.activity.popup.showAt(anchor);
	}

	/**
	 * The tab menu: a new tab, or closing the shown one.
	 */
	final void showTabMenu(View anchor) {
		List<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem(BUTTON_NEW_TAB, Theme.getDrawable(R.drawable.button_add, false), ResourceHelper.getText(R.string.new1)));
		items.add(new ListItem(BUTTON_TABS, Theme.getDrawable(R.drawable.button_save, false), ResourceHelper.getText(R.string.tab_menu)));
		items.add(new ListItem(BUTTON_CLOSE_TAB, Theme.getDrawable(R.drawable.button_clear, false), ResourceHelper.getText(R.string.remove)));
		items.add(new ListItem(R.id.menu_undo_recycle, Theme.getDrawable(R.drawable.button_undo, false), ResourceHelper.getText(R.string.menu_undo_recycle)));
		items.add(new ListItem(R.id.menu_settings, Theme.getDrawable(R.drawable.ntf_settings, false), ResourceHelper.getText(R.string.settings)));
		owner.activity.popup.setAdapter(new MenuItemAdapter<ListItem>(owner.activity, items, R.dimen.popup_item_height, 0), 0);
		owner.activity.popup.setOnItemClickListener(new ItemClickWithViewListener(this, items, anchor != null ? anchor : bottomBar));
		owner.activity.popup.showAt(anchor != null ? anchor : bottomBar);
	}

	/**
	 * A task unfolds when it has more than one file.
	 */
	static boolean isExpandable(TaskTypes.OperationTask task) {
		Set<FileInfo> files = task.getFiles();
		return files != null && files.size() > 1;
	}

	/**
	 * The child rows of a task: each holds the task id at data[0] and its file at data[1].
	 */
	static List<ListItem> buildSelectionItems(Set<FileInfo> files, int taskId) {
		List<ListItem> items = new ArrayList<ListItem>();
		for (FileInfo file : files) {
			ListItem item = new ListItem(file.hashKey, AppImpl.icons.getThumbnailDrawable(file), file.getName(), file.getParentPath(), new Object[] { taskId, file });
			items.add(item);
		}
		return items;
	}

	static void clearViewAnimation(View view) {
		view.clearAnimation();
		view.setAnimation(null);
	}

	/**
	 * Hands the find box's text to the filter.
	 */
	private static final class FindWatcher implements android.text.TextWatcher {
		private final ButtonsManager buttons;

		FindWatcher(ButtonsManager buttons) {
			this.buttons = buttons;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			buttons.onFindTextChanged(s.toString());
		}
	}
}
