package com.fenbemex;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tasks.TcpSender;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.FileOpener;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.RingtoneSetter;
import app.util.Schemes;
import app.util.SettingKeys;
import app.util.SortPrefs;
import app.util.UriUtils;
import app.util.ViewPrefs;
import app.util.WorkerThread;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.adapter.CursorItemList;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.dialog.NetworkDialog;
import com.fenbemex.dialog.ScannerDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.AbstractFileSystem;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.EncFsExplorer;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.IntentHelper;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.MetadataHelper;
import com.fenbemex.resources.RecycleHelper;
import com.fenbemex.resources.RenameActionItemListener;
import com.fenbemex.resources.RenameHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.scanner.AnalyzeScanner;
import com.fenbemex.scanner.DuplicateScanner;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiDraggableListView;
import com.fenbemex.widgets.MiDrawer;
import com.fenbemex.widgets.MiEditText;
import com.fenbemex.widgets.MiPager;
import com.fenbemex.widgets.NestedRadioGroup;
import com.fenbemex.widgets.PageGridView;
import com.fenbemex.widgets.TabBar;
import com.fenbemex.widgets.TabView;

import app.charset.CharsetInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;


import network.NetworkAddressProvider;

/**
 * The browse screen's controller. It holds the page layout (drawer, tab bar, pages with one grid
 * each), loads folders into the grids through DirectoryLoader, and answers item clicks, selection,
 * back, the path bar, sort and view menus, hidden files and tabs.
 * <p>
 * No anonymous classes in here: the names NavigationHub$2 ... $24 belong to the top-level classes
 * it creates and hands its state to.
 */
public final class NavigationHub implements TabView.TabListener, MiPager.PageListener, PageGridView.ScrollDirectionListener, com.fenbemex.resources.UsbHelper.UsbListener {

	/**
	 * What a grid showed in a folder when it left it: the scroll position, and for search results
	 * the items themselves, so that coming back replays them instead of searching again.
	 */
	public final class PathState {
		public List<FileInfo> items;
		public Cursor cursor;
		public Integer position;
		public int offset;
	}

	/**
	 * A recently visited path; toString gives the path, as the uri store saves it. The flag is
	 * true for folders, false for opened files (stored as "file=1").
	 */
	public static final class RecentItem {
		public final String path;
		public boolean pinned;

		public RecentItem(String path, boolean pinned) {
			this.path = path;
			this.pinned = pinned;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof RecentItem && ((RecentItem) o).path.equals(path);
		}

		@Override
		public int hashCode() {
			return path.hashCode();
		}

		@Override
		public String toString() {
			return path;
		}
	}

	/**
	 * Pending when items changed under a listing; its last step then checks the selection again.
	 */
	public static final class SyncState {
		public boolean pending;
	}

	/**
	 * Runs a list dialog's row through a handler of the hub.
	 */
	private static final class RowListener extends ListDialog.ItemListener {
		interface Row {
			void onRow(int position);
		}

		private final Row row;

		RowListener(Row row) {
			this.row = row;
		}

		@Override
		public void onItemClicked(View v, int position) {
			row.onRow(position);
		}
	}

	/**
	 * Set when storages or bookmarks changed while the screen was away; the drawer reloads on
	 * resume.
	 */
	public static boolean updateNeeded;

	/**
	 * Paths being written by a running operation; a listing leaves them out until they are done.
	 */
	static final Set<String> pendingPaths = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Finished and running operations, newest last, for the tasks popup.
	 */
	static final List<TaskTypes.OperationTask> taskHistory = new ArrayList<TaskTypes.OperationTask>();

	public final BrowseActivity activity;
	public final ButtonsManager navigator;
	/**
	 * Starts the tasks that ask for options first (extract, archive, encrypt, decrypt, convert).
	 */
	final BrowseController controller;
	public final MediaStoreHelper pathUtils = new MediaStoreHelper();
	/**
	 * The rename dialog's popups and properties go to the active grid.
	 */
	public final RenameHelper.RenameCallback renameCallback = new NavigationHub$5(this);
	public final MediaStoreHelper searchProvider = pathUtils;
	public final NavigationHub selectionController = this;
	public final SyncState state = new SyncState();
	public final Map<String, PathState> pathStates = new HashMap<String, PathState>();
	public final List<RecentItem> recentItems = new ArrayList<RecentItem>();
	public MiDrawer drawer;
	public MiDraggableListView bookmarkList;
	/** Lists the drawer's entries again when a stored one changes; the screen drops it at its end. */
	public final com.fenbemex.resources.UriDatabase.UriListener bookmarksRefresher = new BookmarksRefresher(this);
	public TabBar tabBar;
	public View contentView;
	public WorkerThread worker;
	public boolean exitPending;
	public boolean recentDirty;
	/**
	 * Set by a picker that wants only trusted entries, or only files of some types.
	 */
	public boolean trustedOnly;
	public Set<String> typeFilter;

	private final Map<Integer, WorkerThread> loaders = new HashMap<Integer, WorkerThread>();
	/**
	 * Per grid: the item to select once the folder is listed.
	 */
	private final Map<Integer, String> pendingSelect = new HashMap<Integer, String>();
	/**
	 * Grids that showed a folder already; their first one is not a place to go back to.
	 */
	private final Set<Integer> shownGrids = new HashSet<Integer>();
	private int tabOffset, toolOffset;
	private RecycleHelper recycler;
	private View clearButton;

	public NavigationHub(BrowseActivity activity) {
		this.activity = activity;
		this.navigator = new ButtonsManager(this);
		this.controller = new BrowseController(activity, AppImpl.mainHandler);
	}

	// ------------------------------------------------------------------------------------------
	// Start

	/**
	 * Lays out the bars, the drawer and one page per tab to open: the saved tabs, or the last
	 * folder, and the one the intent asks for, else the storage root. The paths wait in the
	 * activity's pendingState for restore; the page to show first is returned.
	 */
	public final int init(Intent intent) {
		recentItems.addAll(AppImpl.database.getHiddenItems());
		activity.setupToggle(true, v -> toggleDrawer(), R.string.bookmarks);
		new DrawerSetupTask(this).run();

		ViewGroup page = (ViewGroup) activity.findViewById(R.id.page_content);
		contentView = page;
		if (AppImpl.settings.showTabs()) {
			tabBar = new TabBar(activity, this);
			activity.tabBar = tabBar;
			page.addView(tabBar, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.barHeightTab));
		}
		navigator.attach((ViewGroup) activity.rootView, page);
		activity.pager.setStuffListener(this);

		List<String> tabs = new ArrayList<String>();
		String saved = AppImpl.settings.prefs.getString("tabs", null);
		if (AppImpl.settings.getSaveTabsOnExit() && !TextUtils.isEmpty(saved)) {
			for (String tab : saved.split("\n")) {
				if (!TextUtils.isEmpty(tab)) {
					tabs.add(tab);
				}
			}
		} else if (!TextUtils.isEmpty(AppImpl.settings.getLastPath())) {
			tabs.add(AppImpl.settings.getLastPath());
		}
		String requested = getIntentPath(intent);
		if (!TextUtils.isEmpty(requested)) {
			tabs.add(requested);
		}
		if (tabs.isEmpty()) {
			tabs.add(getHomePath());
		}
		for (int i = 0; i < tabs.size(); i++) {
			addPage(i);
		}
		int position = TextUtils.isEmpty(requested) ? Math.min(AppImpl.settings.prefs.getInt("tab", 0), tabs.size() - 1) : tabs.size() - 1;
		activity.pendingState = tabs;
		activity.pager.currentGrid = gridAt(Math.max(0, position));
		return Math.max(0, position);
	}

	/**
	 * The folder or file an intent asks to show: its data uri or its "path" extra.
	 */
	public static String getIntentPath(Intent intent) {
		if (intent == null) {
			return null;
		}
		// A category-wide search (resources/SearchClickListener): the category's names that match, at most max.
		android.os.Bundle search = Intent.ACTION_SEARCH.equals(intent.getAction()) ? intent.getBundleExtra(android.app.SearchManager.APP_DATA) : null;
		if (search != null) {
			return MediaStoreHelper.categoryUriString(MediaStoreHelper.categoryList()[search.getInt("fc")]) + "/?text="
					+ intent.getStringExtra(android.app.SearchManager.QUERY) + "&max=" + search.getInt("search_max");
		}
		// The path extra may be a uri, as MediaNotifier sends it.
		Uri data = intent.hasExtra("path") ? Uri.parse(intent.getStringExtra("path")) : intent.getData();
		String path = data == null ? null : AppUtils.normalizePath(UriUtils.toPath(data));
		// Another app's content uri of an archive type is opened as that archive, as "Open as" →
		// "Archives" does; the screen takes no other types than folders and archives.
		if (path != null && path.startsWith("content://") && intent.getType() != null && !"resource/folder".equals(intent.getType())) {
			ArchiveResolver.archiveTypes.put(path, MimeTypes.getExtension(intent.getType()));
		}
		return path;
	}

	/**
	 * The first mounted storage, or the external storage when none is known.
	 */
	static String getHomePath() {
		for (Storages.Storage storage : AppImpl.storage.getStorages(true)) {
			if (storage.type != Storages.Storage.TYPE_ROOT) {
				return storage.path;
			}
		}
		return Storages.getExternalStoragePath();
	}

	/**
	 * Adds a page with its grid at the index, and its tab when the tab bar is shown.
	 */
	final PageGridView addPage(int index) {
		PageGridView grid = activity.createPage(index);
		if (tabBar != null) {
			tabBar.addTab(tabBar.createTab(), index);
		}
		return grid;
	}

	final PageGridView gridAt(int index) {
		return (PageGridView) activity.pager.getPageView(index);
	}

	/**
	 * Loads every page from the saved paths; pages beyond them open the storage root.
	 */
	public final void restore(List<String> state, int position) {
		PageGridView[] grids = activity.pager.getGrids();
		for (int i = 0; i < grids.length; i++) {
			load(grids[i], state != null && i < state.size() ? state.get(i) : getHomePath());
		}
		if (position >= 0 && position < grids.length) {
			activate(grids[position]);
		}
	}

	/**
	 * Makes the grid the active one (null: the focused page's) and shows its path and counts.
	 */
	public final void activate(PageGridView grid) {
		if (grid == null) {
			grid = gridAt(activity.pager.getFocusedPage());
		}
		activity.pager.currentGrid = grid;
		BrowseActivity.setActiveGrid(grid.getId());
		navigator.updatePath(grid);
		navigator.updateCount(grid);
		navigator.resetToolBar();
	}

	// ------------------------------------------------------------------------------------------
	// Loading

	/**
	 * Lists the folder in the grid on a worker thread; a null path reloads the folder it shows.
	 * A load still running for the grid is interrupted first.
	 */
	public final void load(PageGridView grid, String path) {
		GridBase adapter = grid.getIAdapter();
		String target = null;
		if (path == null) {
			path = adapter.currentDir;
		} else if (!path.equals(adapter.currentDir) && shownGrids.contains(grid.getId())) {
			store(grid, null, false);
			grid.rememberPath(path);
			// Going up lands on the child that holds the folder just left.
			if (!adapter.currentDir.equals(path) && Storages.isPathInside(adapter.currentDir, path)) {
				target = adapter.currentDir;
				while (!path.equals(AppUtils.getParentPath(target)) && !target.equals(AppUtils.getParentPath(target))) {
					target = AppUtils.getParentPath(target);
				}
			}
		}
		WorkerThread running = loaders.remove(grid.getId());
		if (running != null) {
			running.interrupt();
		}
		boolean category = MediaStoreHelper.categoryOfPath(path) > 0;
		if (category != adapter instanceof CursorItemList) {
			adapter = activity.setGridAdapter(grid, category);
		}
		adapter.setCurrentDir(path);
		adapter.onOptionsChanged((ViewPrefs.ViewMode) AppImpl.database.getTypedValue(path, 1));
		adapter.reset(true);
		// The listing that starts now is the one the grid waited for.
		adapter.needsReload = false;
		grid.setRefreshing2(true);
		shownGrids.add(grid.getId());
		WorkerThread thread = new WorkerThread(new DirectoryLoader(activity, grid, target));
		loaders.put(grid.getId(), thread);
		thread.start();
		addRecent(path, true);
		if (grid == activity.getActiveGrid()) {
			navigator.updatePath(grid);
		}
	}

	public final void openDirectory(PageGridView grid, String path) {
		load(grid, path);
	}

	public final void navigateToPath(PageGridView grid, String path) {
		load(grid, path);
	}

	public final void refresh(PageGridView grid, String path) {
		load(grid, path);
	}

	public final void reloadView(PageGridView grid) {
		load(grid, null);
	}

	/**
	 * Opens the path in the active grid; null reloads it.
	 */
	public final void openPathInCurrent(String path) {
		load(activity.getActiveGrid(), path);
	}

	public final void navigateTo(String path) {
		openPathInCurrent(path);
	}

	/**
	 * Clears the grid's selection, then opens the path in it.
	 */
	public final void openAndRefresh(PageGridView grid, String path) {
		grid.getIAdapter().clearSelection();
		load(grid, path);
	}

	/**
	 * Opens a location: in a new tab when asked, else in the active grid. A file opens its
	 * folder, scrolled to it; an archive opens as a folder.
	 */
	public final void openLocation(boolean newTab, String path) {
		PageGridView grid = newTab ? addTab(null) : activity.getActiveGrid();
		if (new java.io.File(path).isFile() && !ArchiveResolver.archiveTypes.containsKey(path) && FileOperations.findInfo(path).type != 262144 && !ArchiveResolver.isArchive(path + "/")) {
			load(grid, AppUtils.getParentPath(path));
		} else {
			load(grid, path);
		}
	}

	/**
	 * Shows the folder, with the item at select (if any) selected once it is listed. In place, the
	 * active grid goes there; otherwise a page already showing it comes to front. A new tab gets
	 * its own page; with fresh, what was kept of the folder is dropped first.
	 */
	public final void navigate(String path, String select, boolean inPlace, boolean newTab, boolean fresh) {
		PageGridView grid = null;
		if (!inPlace && !newTab) {
			PageGridView[] grids = activity.pager.getGrids();
			for (int i = 0; i < grids.length; i++) {
				if (path.equals(grids[i].getIAdapter().currentDir)) {
					grid = grids[i];
					activity.pager.setCurrentItem(i, true);
					activate(grid);
				}
			}
		}
		if (grid == null) {
			grid = newTab ? addTab(null) : activity.getActiveGrid();
		}
		if (fresh) {
			removeHistoryFrom(path);
		}
		if (!TextUtils.isEmpty(select)) {
			pendingSelect.put(grid.getId(), select);
		}
		load(grid, path);
	}

	public final void openItem(FileInfo item) {
		open(activity.getActiveGrid(), item);
	}

	/**
	 * Opens the folder of the shell's binary of that kind (0 busybox, 1 toybox).
	 */
	public final void openStorage(int kind, String binary) {
		openPathInCurrent(AppUtils.getParentPath(binary));
	}

	/**
	 * The shell has neither busybox nor toybox: offers both (the choice's folder shows below it and
	 * opens on a tap); Install fetches the chosen one from the download server (HubInstallTask).
	 */
	public final void showShellToolDialog() {
		AlertDialog dialog = new AlertDialog(activity, "busybox / toybox", null);
		NestedRadioGroup tools = dialog.addRadioGroup(null, null, true, R.string.version, R.string.version_code);
		((TextView) tools.findViewById(R.string.version)).setText("busybox");
		((TextView) tools.findViewById(R.string.version_code)).setText("toybox");
		TextView folder = dialog.addTextWithWidth(10000, AppUtils.getParentPath(RootHelper.getBinaryPath(0)), true, -1);
		folder.setTextColor(Theme.getLinkColors());
		RadioSelectClickListener open = new RadioSelectClickListener(this, tools);
		folder.setOnClickListener(view -> {
			dialog.dismiss();
			open.onClick(view);
		});
		tools.setOnCheckedChangeListener(RadioDescriptionListener.INSTANCE);
		dialog.okListener = view -> {
			int type = tools.getCheckedRadioButtonId() == R.string.version ? 0 : 1;
			ProgressDialogHelper.showProgressDialog(activity, new HubInstallTask(type, RootHelper.getBinaryPath(type)));
		};
		dialog.setOkTextRes(R.string.install).show();
	}

	/**
	 * Called by DirectoryLoader once the items are in (on its worker), and after operations:
	 * the adapter sorts its items; with notify the grid is redrawn on the UI thread.
	 */
	public final void refreshGrid(PageGridView grid, boolean notify) {
		grid.getIAdapter().onRefresh();
		if (notify) {
			grid.post(() -> {
				grid.getIAdapter().refreshAll();
				grid.setShowEmptyMessage(grid.getCount() == 0);
				navigator.updateCount(grid);
			});
		}
	}

	/**
	 * Keeps the grid's scroll position in the current folder, and for search results its items.
	 */
	public final void store(PageGridView grid, String target, boolean withItems) {
		GridBase adapter = grid.getIAdapter();
		if (adapter == null) {
			return;
		}
		PathState state = new PathState();
		Point point = grid.getFirstOffsetAndPosition();
		state.position = point.y;
		state.offset = point.x;
		if (withItems || Storages.isSearchPath(adapter.currentDir)) {
			state.items = new ArrayList<FileInfo>(adapter.getItems());
		}
		pathStates.put(adapter.currentDir, state);
	}

	/**
	 * Forgets what the grids showed in this folder and below it.
	 */
	public final void removeHistoryFrom(String path) {
		Iterator<String> it = pathStates.keySet().iterator();
		while (it.hasNext()) {
			if (Storages.isPathInside(it.next(), path)) {
				it.remove();
			}
		}
	}

	public final void clearCache() {
		pathStates.clear();
	}

	public final void reloadAll() {
		for (PageGridView grid : activity.pager.getGrids()) {
			load(grid, null);
		}
	}

	/**
	 * The last listing step (ListRefreshTask): clears the grid's scroll and refresh state.
	 */
	public final void resetView(PageGridView grid, boolean animate) {
		grid.setRefreshing2(false);
		grid.getIAdapter().showHidden = false;
	}

	public final void clearAdapter(GridBase adapter) {
		adapter.suspend();
	}

	public final void attachAdapter(GridBase adapter) {
		adapter.resume();
	}

	public final void syncAdapter(GridBase adapter) {
		state.pending = false;
		adapter.refreshSelection();
	}

	/**
	 * An operation added or removed the item: what the grids kept of its folder is stale now, and
	 * a removed folder leaves the recent list.
	 */
	public final void updateHistory(FileInfo item, boolean removed) {
		removeHistoryFrom(item.getParentPath());
		state.pending = true;
		if (removed && recentItems.remove(new RecentItem(item.path, false))) {
			recentDirty = true;
		}
	}

	/**
	 * Shows the grid's folder and file counts once its listing is in.
	 */
	public final void applyView(PageGridView grid, Point counts, boolean animate) {
		updateView(grid, counts, animate);
	}

	public final void updateView(PageGridView grid, Point counts, boolean animate) {
		if (grid == activity.getActiveGrid()) {
			navigator.showCount(counts, grid, animate);
		}
	}

	public final void updateView(PageGridView grid, List<FileInfo> items, boolean animate) {
		Point counts = new Point();
		for (FileInfo item : items) {
			if (item.remote) {
				counts.y++;
			} else {
				counts.x++;
			}
		}
		updateView(grid, counts, animate);
	}

	/**
	 * A listing is in: the item navigate asked for is selected and scrolled to, and the bars
	 * show the grid's folder.
	 */
	public final void bindView(PageGridView grid) {
		String select = pendingSelect.remove(grid.getId());
		if (select != null) {
			for (FileInfo item : grid.getIAdapter().getItems()) {
				if (select.equals(item.path)) {
					grid.getIAdapter().setSelected(false, item);
					grid.post(new GridScrollTask(grid, grid.getIAdapter().indexOf(item)));
					break;
				}
			}
		}
		if (grid == activity.getActiveGrid()) {
			navigator.updatePath(grid);
			navigator.updateCount(grid);
		}
		updateTabTitle(grid);
	}

	/**
	 * The grid's tab shows the name of its folder.
	 */
	final void updateTabTitle(PageGridView grid) {
		if (tabBar == null) {
			return;
		}
		PageGridView[] grids = activity.pager.getGrids();
		for (int i = 0; i < grids.length && i < tabBar.getTabCount(); i++) {
			if (grids[i] == grid) {
				tabBar.getTab(i).setTitle(grid.getTitle());
			}
		}
	}

	public final void scrollTo(PageGridView grid, Point offset, boolean animate) {
		grid.setGridOrigin(offset.y, offset.x);
	}

	// ------------------------------------------------------------------------------------------
	// Items

	/**
	 * A tap on an item: folders (remote, as FileInfo.create names the flag) and archives open in the
	 * grid, an add-on package or a language pack is installed, files open with their viewer.
	 */
	public final void open(PageGridView grid, FileInfo item) {
		if (item == null) {
			return;
		}
		// An add-on package (.mia) is copied into the add-ons folder (ExtractFileTask).
		if ("mia".equalsIgnoreCase(item.extension)) {
			ProgressDialogHelper.showProgressDialog(activity, true, true, new ExtractFileTask(this, item.path));
			return;
		}
		// A key store (.jks, .bks, .pkcs12, .uber) opens its dialog: sign the folder's APKs, jars and zips, or convert it.
		if (!TextUtils.isEmpty(item.extension) && MimeTypes.getKeystoreExtensions().contains("," + item.extension.toLowerCase() + ",")) {
			FileOpener.openKeyStore(activity, item, grid.getIAdapter().getItems(), new RefreshCallback(this));
			return;
		}
		// A theme (.mit) is installed into the theme folder (ExtractPluginTask); the screen then takes it on.
		if ("mit".equalsIgnoreCase(item.extension)) {
			ProgressDialogHelper.showProgressDialog(activity, new ExtractPluginTask(this, item.path, args -> {
				activity.recreate();
				return true;
			}));
			return;
		}
		// A language pack (.mil) is installed and chosen, as Settings' import does; the screen is built again in it.
		if ("mil".equalsIgnoreCase(item.extension)) {
			ProgressDialogHelper.showProgressDialog(activity, true, true, new PathCallbackTask(this, item.path, args -> {
				AppUtils.showToast(activity, R.string.done);
				activity.recreate();
				return true;
			}));
			return;
		}
		if (item.remote || item.type == 262144 || ArchiveResolver.archiveTypes.containsKey(item.path)) {
			load(grid, item.path);
		} else {
			openFile(grid, item);
		}
	}

	public final void handleItemClick(PageGridView grid, FileInfo item) {
		open(grid, item);
	}

	final void openFile(PageGridView grid, FileInfo item) {
		// A file of a password archive asks for a key while the one kept doesn't read it (checked off the UI thread, as
		// the key prompt's check is); RenameClickListener applies the key typed and opens the file.
		if (item.provider.supportsSharing() && item.provider.exists(item.path)) {
			new WorkerThread(() -> {
				boolean fits = AbstractFileSystem.verifyReadable(item, item.provider.getAuthToken());
				activity.runOnUiThread(() -> {
					if (fits) {
						openItem(grid, item);
						return;
					}
					FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.encrypted), null)
							.addLengthLimitedInput(R.string.enter_key, android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD, 200, true);
					dialog.dismissOnOk = false;
					dialog.okListener = new RenameClickListener(this, item, false, grid.getIAdapter().getItems(), dialog);
					dialog.show();
				});
			}).start();
			return;
		}
		openItem(grid, item);
	}

	private void openItem(PageGridView grid, FileInfo item) {
		addRecent(item.path, false);
		Set<FileInfo> set = new LinkedHashSet<FileInfo>();
		set.add(item);
		IntentHelper.handleSelection(activity, false, set, item, false, false, Intent.ACTION_VIEW, true, grid.getIAdapter().getItems());
	}

	/**
	 * Shares the items with an app the user picks; with asLink, the links to the files.
	 */
	public final void viewItems(Set<FileInfo> items, boolean asLink) {
		if (items.isEmpty()) {
			return;
		}
		FileInfo first = items.iterator().next();
		// Items of a password archive: once the key fits, SelectionRefresher shares them.
		if (AbstractFileSystem.promptDecryptKey(activity, first, new SelectionRefresher(this, items))) {
			return;
		}
		// Shared through the app chooser, as sendItemsToApp shares; asLink shares the links as text.
		IntentHelper.sendViaBluetooth(items, activity, Intent.ACTION_SEND, asLink);
	}

	/**
	 * Opens the items with an app the user picks; twice asks to keep the choice.
	 */
	public final void openWithApp(Set<FileInfo> items, boolean remember) {
		if (items.isEmpty()) {
			return;
		}
		IntentHelper.handleSelection(activity, false, items, items.iterator().next(), false, true, Intent.ACTION_VIEW, remember, null);
	}

	public final void sendItemsToApp(Set<FileInfo> items) {
		if (items.isEmpty()) {
			return;
		}
		// Shared as streams (SEND, or SEND_MULTIPLE for several) through the app chooser, as the viewers share.
		IntentHelper.sendViaBluetooth(items, activity, Intent.ACTION_SEND, false);
	}

	/**
	 * Opens the items after refreshing the active grid.
	 */
	public final void openFileAndRefresh(PageGridView grid, Set<FileInfo> items, FileInfo item, boolean asLink) {
		PageGridView target = grid != null ? grid : activity.getActiveGrid();
		refreshGrid(target, true);
		IntentHelper.handleSelection(activity, false, items, item, asLink, false, Intent.ACTION_VIEW, true, target.getIAdapter().getItems());
	}

	/**
	 * A key was entered for an encrypted storage: opens it, asking again on the next open unless
	 * saved.
	 */
	public final void openWithEncryption(boolean save, CloudService storage) {
		openPathInCurrent(null);
	}

	/**
	 * The grid of a page was asked to finish loading: shows its folder again.
	 */
	public final void finishLoad(PageGridView grid, String path) {
		load(grid, path);
	}

	public final void refreshNavigation(PageGridView grid) {
		navigator.updatePath(grid);
		navigator.updateCount(grid);
	}

	/**
	 * Ends an open that a dialog started on a worker thread: a null item means it failed.
	 * Otherwise the dialog closes, the grid is refreshed and scrolled to the item, and the callback
	 * gets the item.
	 */
	public static void finishOpen(Activity activity, View view, FileInfo item, FormDialog dialog, NavigationHub hub, PageGridView grid, SettingKeys.ArgsPredicate callback) {
		activity.runOnUiThread(new AfterLoadRunnable(item, view, activity, dialog));
		if (item == null) {
			return;
		}
		if (grid != null) {
			activity.runOnUiThread(() -> grid.getIAdapter().onItemBound(item));
			activity.runOnUiThread(new ScrollToItemTask(hub, grid, item));
		}
		if (callback != null) {
			activity.runOnUiThread(new CallbackRunner(callback, item));
		}
	}

	// ------------------------------------------------------------------------------------------
	// Selection

	/**
	 * Toggles the item at the position; a long press also makes its grid the active one.
	 */
	public final FileInfo select(PageGridView grid, int position, boolean longPress) {
		GridBase adapter = grid.getIAdapter();
		FileInfo item = adapter.getItem(position);
		if (item == null) {
			return null;
		}
		if (longPress) {
			activate(grid);
		}
		// setSelected's flag is inverted: true takes the item out, false puts it in.
		adapter.setSelected(adapter.selected.contains(item), item);
		adapter.notifyDataSetChanged();
		updateSelection(grid);
		return item;
	}

	public final Set<FileInfo> getSelection() {
		return activity.getActiveGrid().getIAdapter().selected;
	}

	/**
	 * Selects exactly these items in the grid; null clears the selection.
	 */
	public final void setSelection(PageGridView grid, Set<FileInfo> items) {
		GridBase adapter = grid.getIAdapter();
		adapter.clearSelection();
		if (items != null) {
			for (FileInfo item : items) {
				adapter.setSelected(false, item);
			}
		}
		adapter.notifyDataSetChanged();
		updateSelection(grid);
	}

	public final void selectAll(PageGridView grid) {
		GridBase adapter = grid.getIAdapter();
		for (FileInfo item : adapter.getItems()) {
			adapter.setSelected(false, item);
		}
		adapter.notifyDataSetChanged();
		updateSelection(grid);
	}

	public final void updateSelection(PageGridView grid) {
		navigator.updateCount(grid);
	}

	/**
	 * Clears the selection of every grid.
	 */
	public final void clearSelection() {
		for (PageGridView grid : activity.pager.getGrids()) {
			if (grid.getIAdapter().getSelectedCount() > 0) {
				grid.getIAdapter().clearSelection();
				grid.getIAdapter().notifyDataSetChanged();
			}
		}
		navigator.updateCount(activity.getActiveGrid());
	}

	public final boolean isNavigatorActive() {
		return activity.getActiveGrid().getIAdapter().getSelectedCount() > 0;
	}

	/**
	 * An operation on the selection is done: the selection goes and the grid shows the result.
	 */
	public final void hideNavigator() {
		clearSelection();
		openPathInCurrent(null);
	}

	/**
	 * After an operation: the index-th page's selection stays (keep) or goes.
	 */
	public final void updateSelectionAsync(int index, boolean keep) {
		PageGridView grid = index >= 0 && index < activity.pager.getCount() ? gridAt(index) : activity.getActiveGrid();
		grid.post(() -> {
			if (!keep) {
				grid.getIAdapter().clearSelection();
				grid.getIAdapter().notifyDataSetChanged();
			}
			updateSelection(grid);
		});
	}

	// ------------------------------------------------------------------------------------------
	// Back and up

	/**
	 * Back: an open find box closes first, then a selection is cleared, an open drawer closes,
	 * then the grid goes back; at the top a second back within the exit window leaves. False
	 * means the screen may close.
	 */
	public final boolean onBack() {
		PageGridView grid = activity.getActiveGrid();
		if (navigator.collapsed) {
			navigator.setCollapsed(false);
			return true;
		}
		if (grid.getIAdapter().getSelectedCount() > 0) {
			clearSelection();
			return true;
		}
		if (drawer != null && !AppImpl.settings.getFixedDrawer() && drawer.isOpen()) {
			drawer.animateToggle(true, false);
			return true;
		}
		if (goBack(grid)) {
			return true;
		}
		if (exitPending) {
			return false;
		}
		exitPending = true;
		AppUtils.showToast(activity, R.string.exit_twice);
		grid.uiHandler.postDelayed(() -> exitPending = false, 2000L);
		return true;
	}

	/**
	 * Back in one grid: to the folder it came from, else up one level. False at the storage root.
	 */
	public final boolean goBack(PageGridView grid) {
		String previous = grid.takeRememberedPath();
		if (!TextUtils.isEmpty(previous)) {
			String dir = grid.getIAdapter().currentDir;
			load(grid, previous);
			// The folder left behind is not remembered again on the way back.
			grid.rememberedPaths.remove(app.util.HashUtils.javaHash(previous));
			return !previous.equals(dir);
		}
		return goUp(grid, false);
	}

	/**
	 * Up one folder, or to the storage root; false at a storage root (or at "/" outside of any).
	 */
	public final boolean goUp(PageGridView grid, boolean toRoot) {
		String dir = grid.getIAdapter().currentDir;
		Storages.Storage storage = AppImpl.storage.getStorageForPath(dir);
		String root = storage != null && !"/".equals(storage.path) ? storage.path : null;
		if (dir.equals(root)) {
			return false;
		}
		String parent = toRoot && root != null ? root : AppUtils.getParentPath(dir);
		if (TextUtils.isEmpty(parent) || parent.equals(dir)) {
			return false;
		}
		load(grid, parent);
		return true;
	}

	public final boolean openHome(boolean newTab) {
		load(newTab ? addTab(null) : activity.getActiveGrid(), getHomePath());
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// Sort, view, hidden files

	/**
	 * The sort dialog: one row per sort mode, and a last row that turns folders-first on or off.
	 * The choice is kept for the folder and the grid lists it again.
	 */
	final void showSortMenu(PageGridView grid) {
		SortPrefs.SortOptions options = grid.getIAdapter().getSortMode();
		int[] modes = SortPrefs.getSortModes();
		List<ListItem> items = new ArrayList<ListItem>();
		for (int mode : modes) {
			ListItem item = new ListItem(mode, Theme.getDrawable(SortPrefs.getSortIconRes(mode), false), getSortLabel(mode));
			item.checked = options != null && options.sortMode == mode;
			items.add(item);
		}
		ListItem foldersFirst = new ListItem(-1, Theme.getDrawable(R.drawable.folder, false), ResourceHelper.getText(R.string.folder) + " \u2191");
		foldersFirst.checked = options == null || options.sections;
		items.add(foldersFirst);
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.sort), null);
		dialog.setList(items, new RowListener(position -> {
			SortPrefs.SortOptions current = grid.getIAdapter().getSortMode();
			SortPrefs.SortOptions next = new SortPrefs.SortOptions(current != null ? current.sortMode : 0);
			next.sections = current == null || current.sections;
			if (items.get(position).id < 0) {
				next.sections = !next.sections;
			} else {
				next.sortMode = items.get(position).id;
			}
			applySort(grid, next);
		}), false);
		dialog.show();
	}

	static String getSortLabel(int mode) {
		switch (mode) {
			case 0:
				return ResourceHelper.getText(R.string.name) + " A\u2192Z";
			case 1:
				return ResourceHelper.getText(R.string.name) + " Z\u2192A";
			case 2:
				return ResourceHelper.getText(R.string.size_smaller);
			case 3:
				return ResourceHelper.getText(R.string.size_bigger);
			case 4:
				return ResourceHelper.getText(R.string.date) + " \u2193";
			case 5:
				return ResourceHelper.getText(R.string.date) + " \u2191";
			case 6:
				return ResourceHelper.getText(R.string.type) + " A\u2192Z";
			case 7:
				return ResourceHelper.getText(R.string.type) + " Z\u2192A";
			default:
				return ResourceHelper.getText(R.string.modification_date);
		}
	}

	/**
	 * Saves the sort options for the grid's folder in the form the uri store reads them back
	 * (getTypedValue type 2), then lists the folder again.
	 */
	final void applySort(PageGridView grid, SortPrefs.SortOptions options) {
		String dir = grid.getIAdapter().currentDir;
		int index = 0;
		int[] modes = SortPrefs.getSortModes();
		for (int i = 0; i < modes.length; i++) {
			if (modes[i] == options.sortMode) {
				index = i;
			}
		}
		String properties = SortPrefs.sortKey + "=" + index + "\n"
				+ SortPrefs.sortFoldersFirstKey + "=" + options.sections + "\n"
				+ SortPrefs.sortSectionsKey + "=" + options.groupParents + "\n"
				+ SortPrefs.sortGroupParentsKey + "=" + options.reverse;
		AppImpl.database.removeEntry(dir, 2);
		AppImpl.database.putEntry(2, dir, "", "", "", properties);
		grid.getIAdapter().onOptionsChanged(options);
		removeHistoryFrom(dir);
		load(grid, null);
	}

	/**
	 * The view dialog: one row per view mode. The mode is kept for the folder and the grid is laid
	 * out again.
	 */
	final void showViewMenu(PageGridView grid) {
		int[] modes = ViewPrefs.getViewModeValues();
		List<ListItem> items = new ArrayList<ListItem>();
		for (int mode : modes) {
			ListItem item = new ListItem(mode, Theme.getDrawable(ViewPrefs.getViewModeIcon(mode), false), ResourceHelper.getText(R.string.view) + " " + (ViewPrefs.toViewModeIndex(mode) + 1));
			item.checked = grid.getIAdapter().gridConfig.viewMode == mode;
			items.add(item);
		}
		items.add(new ListItem(-1, Theme.getDrawable(R.drawable.button_clear, false), ResourceHelper.getText(R.string.clear) + "\u2026"));
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.view), null);
		dialog.setList(items, new RowListener(position -> {
			if (items.get(position).id < 0) {
				// once this list has closed: a list shown over another is not shown
				grid.uiHandler.post(() -> showThumbnailDialog(grid));
			} else {
				setViewMode(grid, items.get(position).id);
			}
		}), false);
		dialog.show();
	}

	final void setViewMode(PageGridView grid, int mode) {
		ViewPrefs.ViewMode config = grid.getIAdapter().gridConfig;
		config.viewMode = mode;
		// The cell width goes back to the mode's own.
		config.itemHeight = 0;
		grid.saveViewState(config, true);
		activity.applyViewSettings(grid, true);
		grid.getIAdapter().notifyDataSetChanged();
	}

	/**
	 * Hidden files: shown or not, for all folders or for this one (HiddenFilesToggle applies it).
	 */
	final void showHiddenDialog(PageGridView grid) {
		boolean shown = AppImpl.folderPrefs.isShowHidden(grid.getIAdapter().currentDir);
		// The title tells what OK does: show the hidden files, or hide them again.
		FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.hidden) + (shown ? " \u2715" : " \u2713"), null);
		NestedRadioGroup scope = dialog.addRadioGroup("HIDE_MODE", null, true, R.string.global, R.string.current_folder);
		dialog.okListener = new HiddenFilesToggle(this, scope, !shown, grid);
		dialog.setOkTextRes(R.string.ok).show();
	}

	// ------------------------------------------------------------------------------------------
	// Tabs

	/**
	 * Adds a page at the end and shows it; the path (null: none yet) is loaded into it.
	 */
	public final PageGridView addTab(String path) {
		int index = activity.pager.getCount();
		PageGridView grid = addPage(index);
		activity.pager.setCurrentItem(index, true);
		activate(grid);
		if (path != null) {
			load(grid, path);
		}
		return grid;
	}

	final void closeTab(int index) {
		if (activity.pager.getCount() <= 1) {
			return;
		}
		PageGridView grid = gridAt(index);
		WorkerThread running = loaders.remove(grid.getId());
		if (running != null) {
			running.interrupt();
		}
		activity.pager.removeViewAt(index);
		if (tabBar != null) {
			tabBar.removeTab(index);
		}
		int next = Math.min(index, activity.pager.getCount() - 1);
		activity.pager.setCurrentItem(next, false);
		activate(gridAt(next));
	}

	@Override
	public void onDownKey() {
		activity.getActiveGrid().requestFocus();
	}

	@Override
	public void onTabClick(int index) {
		activity.pager.setCurrentItem(index, true);
	}

	@Override
	public void onTabLongClick(View tabView, int index) {
		closeTab(index);
	}

	@Override
	public void onArrowClick(int index) {
		activity.pager.setCurrentItem(index, true);
		navigator.showTabMenu(tabView(index));
	}

	private View tabView(int index) {
		return tabBar != null ? tabBar.getTab(index) : null;
	}

	@Override
	public int getCount() {
		return activity.pager.getCount();
	}

	/**
	 * Saves the tabs' paths and the shown tab, for the next start.
	 */
	public final void saveGridState() {
		if (activity.pager == null) {
			return;
		}
		AppImpl.settings.editor.putString("tabs", TextUtils.join("\n", activity.pager.getTabUris()));
		AppImpl.settings.editor.putInt("tab", activity.pager.getFocusedPage());
		AppImpl.settings.editor.commit();
		// The recent list is kept with the uri store's entries of type 8.
		AppImpl.database.replaceUris(8, new LinkedHashSet<RecentItem>(recentItems));
	}

	// ------------------------------------------------------------------------------------------
	// Pager

	@Override
	public Set<FileInfo> collectDragItems(PageGridView grid, int firstPosition, int lastPosition) {
		Set<FileInfo> items = new LinkedHashSet<FileInfo>(grid.getIAdapter().selected);
		for (int i = Math.max(0, firstPosition); i <= lastPosition && i < grid.getCount(); i++) {
			items.add(grid.getIAdapter().getItem(i));
		}
		return items;
	}

	@Override
	public void onItemDropped(FileInfo item, String uri) {
		Set<FileInfo> items = new LinkedHashSet<FileInfo>(getSelection());
		if (!items.isEmpty() && item != null && item.remote) {
			showTargetDialog(R.string.copy, item, items);
		}
	}

	@Override
	public void onPageSettled(int position) {
		PageGridView grid = gridAt(position);
		activate(grid);
		if (tabBar != null) {
			tabBar.setTabIndex(position);
			tabBar.setCurrentTab(tabBar.getTab(position));
		}
	}

	@Override
	public void onPageShown(int position) {
		PageGridView grid = gridAt(position);
		if (grid.getIAdapter().needsReload) {
			load(grid, null);
		}
	}

	@Override
	public boolean isDragAllowed() {
		return getSelection().size() > 0;
	}

	@Override
	public void onPagesChanged() {
		for (PageGridView grid : activity.pager.getGrids()) {
			updateTabTitle(grid);
		}
	}

	@Override
	public int getBottomOffset() {
		return SizeUtils.barHeightTool + toolOffset;
	}

	@Override
	public int getTopOffset() {
		return tabBar != null ? SizeUtils.barHeightTab + tabOffset : 0;
	}

	// ------------------------------------------------------------------------------------------
	// Grid scrolling: the tab bar and the tool bar move away with the list.

	@Override
	public void onGridChanged(PageGridView grid) {
	}

	@Override
	public boolean canScroll() {
		return activity.getActiveGrid().canScrollVertically(1);
	}

	@Override
	public void setOffsetX(int offsetX) {
		tabOffset = offsetX;
		if (tabBar != null) {
			tabBar.setTranslationY(offsetX);
		}
	}

	@Override
	public int getOffsetX() {
		return tabOffset;
	}

	@Override
	public void setOffsetY(int offsetY) {
		toolOffset = offsetY;
		navigator.setToolBarOffset(-offsetY);
	}

	@Override
	public int getOffsetY() {
		return toolOffset;
	}

	@Override
	public void updateScrollThumb(boolean directionUp, boolean atStart) {
	}

	@Override
	public void onDataChanged() {
	}

	@Override
	public void onScrollSettled() {
	}

	@Override
	public void onScrollStart() {
	}

	// ------------------------------------------------------------------------------------------
	// USB storage (registered by DrawerSetupTask)

	/**
	 * A USB partition is mounted (or, with the system's driver, a mount point is known): the
	 * drawer lists it, and a new tab shows it.
	 */
	@Override
	public void onAttached(String path) {
		reloadBookmarks(bookmarkList);
		if (!TextUtils.isEmpty(path)) {
			addTab(path);
		}
	}

	@Override
	public void onDetached(String path) {
		reloadBookmarks(bookmarkList);
	}

	@Override
	public boolean onDeviceReady(String serial, String label, boolean canReceiveFiles) {
		reloadBookmarks(bookmarkList);
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// Drawer

	final void toggleDrawer() {
		if (drawer != null) {
			drawer.animateToggle(false, drawer.isClosed());
		}
	}

	/**
	 * Panel mode 0: the drawer's bar gets its title, which switches between the bookmarks and the
	 * recent folders, its menu button and its clear button; the list shows the chosen one.
	 */
	final void setupDrawerContent(View panel) {
		ViewGroup bar = (ViewGroup) panel.findViewById(R.id.drawer_bar);
		bar.removeAllViews();
		int tint = Theme.getColor("TINT_BAR_MAIN_ICONS", "#ffffff");
		android.widget.TextView title = new android.widget.TextView(activity);
		title.setTextColor(tint);
		title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);
		title.setGravity(android.view.Gravity.CENTER_VERTICAL);
		title.setPadding(SizeUtils.size10, 0, SizeUtils.size10, 0);
		title.setOnClickListener(new ViewToggleClickListener(this, panel, title));
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		clearButton = addDrawerButton(bar, 1, R.drawable.button_clear);
		clearButton.setTag(ResourceHelper.getText(R.string.clear));
		addDrawerButton(bar, 0, R.drawable.button_bookmark_menu).setTag(ResourceHelper.getText(R.string.menu));
		if (AppImpl.settings.getNavigatorMode() == 1 && AppImpl.settings.isRecentVisible()) {
			title.setText(ResourceHelper.getText(R.string.settings_recent));
			setupBookmarkList(panel);
		} else {
			title.setText(ResourceHelper.getText(R.string.bookmarks));
			setupBookmarks(panel);
		}
	}

	/**
	 * Panel mode 1: only the bookmarks, with the bar as it is.
	 */
	final void setupDrawerContentAlt(View panel) {
		setupBookmarks(panel);
	}

	private View addDrawerButton(ViewGroup bar, int mode, int icon) {
		com.fenbemex.widgets.MiImageView button = new com.fenbemex.widgets.MiImageView(activity);
		button.setScaleType(android.widget.ImageView.ScaleType.CENTER);
		button.setImageDrawable(Theme.getDrawableOrError(icon));
		button.setOnClickListener(new ToolbarClick(this, mode));
		button.setOnLongClickListener(new MenuLongClickListener(this, mode));
		bar.addView(button, new LinearLayout.LayoutParams(SizeUtils.toggleWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		return button;
	}

	/**
	 * The recent folders in the drawer list; the clear button shows with them.
	 */
	final void setupBookmarkList(View panel) {
		List<ListItem> items = new ArrayList<ListItem>();
		for (RecentItem recent : recentItems) {
			items.add(new ListItem(recent.path.hashCode(), Theme.getDrawable(recent.pinned ? R.drawable.icon_folder : R.drawable.file_icon_default, false), PathUtils.getFileName(getPathTitle(recent.path, true)),
					getPathTitle(recent.path, false), new Object[] { recent.path }));
		}
		bookmarkList.setAdapter(new MenuItemAdapter<ListItem>(activity, items, R.dimen.popup_item_height, 1));
		bookmarkList.setOnItemClickListener(new ItemClickListener(this));
		bookmarkList.setOnItemLongClickListener(null);
		if (clearButton != null) {
			clearButton.setVisibility(View.VISIBLE);
		}
		recentDirty = false;
	}

	/**
	 * The storages and bookmarks in the drawer list: a tap opens one, a long press too, right away;
	 * a swipe to the left shows a bookmark's remove and edit buttons.
	 */
	final void setupBookmarks(View panel) {
		List<ListItem> items = getBookmarkItems(true, false, false);
		for (ListItem item : items) {
			// Stored entries (not the storages) can be removed and edited from their action bar.
			item.editable = item.getData(2) != null;
		}
		bookmarkList.setAdapter(new MenuItemAdapter<ListItem>(activity, items, R.dimen.popup_item_height, 1));
		bookmarkList.setActionCallback(new ItemActionListener(this));
		bookmarkList.setOnItemClickListener(new ItemOpenListener(this));
		bookmarkList.setOnItemLongClickListener(new ItemLongClick(this));
		if (clearButton != null) {
			clearButton.setVisibility(View.GONE);
		}
		recentDirty = false;
	}

	/**
	 * Lists the drawer's entries again, in the mode it shows.
	 */
	public final void reloadBookmarks(MiDraggableListView list) {
		if (list == null) {
			return;
		}
		View panel = drawer != null ? drawer.findViewById(R.id.drawer_left) : list;
		if (AppImpl.settings.getNavigatorMode() == 1 && AppImpl.settings.isRecentVisible()) {
			setupBookmarkList(panel);
		} else {
			setupBookmarks(panel);
		}
	}

	/**
	 * The bookmark menu of the drawer's bar.
	 */
	final void showBookmarkMenu(View anchor) {
		List items = app.util.XmlUtils.parseMenu(activity, R.menu.bookmark_menu);
		activity.popup.setAdapter(new MenuItemAdapter(activity, items, R.dimen.popup_item_height, 0), 0);
		activity.popup.setOnItemClickListener(new MenuItemClickListener(this, items));
		activity.popup.showAt(anchor);
	}

	/**
	 * Starts or stops dragging the bookmark to a new place in the list.
	 */
	final void setBookmarkDrag(ListItem item, boolean drag) {
		if (bookmarkList != null) {
			bookmarkList.dragLocked = !drag;
		}
	}

	/**
	 * Adds the folder or opened file on top of the recent list, which keeps 20 entries.
	 */
	final void addRecent(String path, boolean folder) {
		RecentItem item = new RecentItem(path, folder);
		int at = recentItems.indexOf(item);
		if (at >= 0) {
			recentItems.remove(at);
		}
		recentItems.add(0, item);
		while (recentItems.size() > 20) {
			recentItems.remove(recentItems.size() - 1);
		}
		recentDirty = true;
	}

	/**
	 * The drawer's storage and bookmark rows: the mounted storages first, then the stored uris.
	 * Each row carries its path at data[0] and, with withSpace, its free and total bytes at
	 * data[3]. Section folders come only with sections; localOnly keeps file system paths only.
	 */
	public static List<ListItem> getBookmarkItems(boolean sections, boolean withSpace, boolean localOnly) {
		List<ListItem> items = new ArrayList<ListItem>();
		Set<String> paths = new HashSet<String>();
		for (Storages.Storage storage : AppImpl.storage.getStorages(true)) {
			if (paths.add(storage.path)) {
				items.add(new ListItem(storage.path.hashCode(), Theme.getDrawable(R.drawable.icon_storage, false), storage.label, storage.path,
						new Object[] { storage.path, null, null, withSpace ? storage.getFreeAndTotal() : null }));
			}
		}
		for (UriRecord record : AppImpl.database.allUris()) {
			String path = record.uri.toString();
			boolean folder = record.isFolder();
			if ((folder && !sections) || (localOnly && !folder && !path.startsWith("/")) || !paths.add(path)) {
				continue;
			}
			Storages.Storage storage = withSpace && path.startsWith("/") ? AppImpl.storage.getStorageForPath(path) : null;
			items.add(new ListItem(path.hashCode(), Theme.getDrawable(folder ? R.drawable.icon_folder : R.drawable.icon_bookmark, false),
					// a server saved without a display name reads its address
					TextUtils.isEmpty(record.getName()) ? getDisplayName(path) : record.getName(), getPathTitle(path, false),
					new Object[] { path, path.startsWith("/") ? null : path, record, storage != null ? storage.getFreeAndTotal() : null }));
		}
		return items;
	}

	// ------------------------------------------------------------------------------------------
	// Names of paths

	/**
	 * The path as shown: decoded, and with full the storage root replaced by its label, e.g.
	 * "Internal storage/Download".
	 */
	public static String getPathTitle(String path, boolean full) {
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		String title = UriUtils.decode(path);
		if (full && AppImpl.storage != null) {
			Storages.Storage storage = AppImpl.storage.getStorageForPath(title);
			if (storage != null && !"/".equals(storage.path) && Storages.isPathInside(title, storage.path)) {
				title = storage.label + title.substring(storage.path.length());
			}
		}
		return title;
	}

	/**
	 * The last part of the path as shown, or the storage's label for a storage root.
	 */
	public static String getDisplayName(String path) {
		String title = getPathTitle(path, true);
		String name = PathUtils.getFileName(title);
		return TextUtils.isEmpty(name) ? title : name;
	}

	/**
	 * Whether a running operation is writing the path; with remove, it is also forgotten.
	 */
	public static boolean isKnownPath(String path, boolean remove) {
		return remove ? pendingPaths.remove(path) : pendingPaths.contains(path);
	}

	// ------------------------------------------------------------------------------------------
	// Tasks

	public static Collection<TaskTypes.OperationTask> getHistoryItems() {
		synchronized (taskHistory) {
			return new ArrayList<TaskTypes.OperationTask>(taskHistory);
		}
	}

	/**
	 * The first listed task that is still running, or null.
	 */
	public final TaskTypes.OperationTask getRunningTask() {
		for (TaskTypes.OperationTask task : getHistoryItems()) {
			if (task.isRunning()) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Adds a task of the type for the items and returns its id.
	 */
	public final int startTask(Set items, int type, boolean silent) {
		int id = AppImpl.taskManager.addTask(items, type, null, silent);
		TaskTypes.OperationTask task = AppImpl.taskManager.getTask(id);
		if (task != null) {
			synchronized (taskHistory) {
				taskHistory.add(task);
			}
		}
		return id;
	}

	/**
	 * Shares or opens the items in the way the action names (save in temp, public link, as link
	 * or plainly), on a worker thread with a progress dialog.
	 */
	public final void startTaskWithFlags(Set items, int action, boolean confirm) {
		FileInfo first = items.isEmpty() ? null : (FileInfo) items.iterator().next();
		startTaskAsync(items, action, confirm, first, false, false, true, false);
	}

	/**
	 * The target dialog's mode, the id of its Copy or Move choice, as a task: move 2, copy 1.
	 */
	public final int createTask(int mode, Set items) {
		return startTask(items, mode == R.string.move ? 2 : 1, false);
	}

	/**
	 * Where the items go, and whether copied or moved (RadioChoiceClickListener): the folder they
	 * were dropped on (if any), one picked (…), or the shown folder.
	 */
	final void showTargetDialog(int mode, FileInfo target, Set<FileInfo> items) {
		FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(mode), null);
		NestedRadioGroup where = target != null ? dialog.addRadioGroup(null, null, true, R.string.folder, R.string.three_dot, R.string.current_folder)
				: dialog.addRadioGroup(null, null, true, R.string.three_dot, R.string.current_folder);
		if (target != null) {
			((android.widget.RadioButton) where.findViewById(R.string.folder)).setText(getPathTitle(target.path, true));
		}
		NestedRadioGroup modes = dialog.addRadioGroup(null, null, false, R.string.copy, R.string.move);
		modes.check(mode);
		dialog.okListener = new RadioChoiceClickListener(this, dialog, where, target != null ? target.path : null, target != null ? target.provider : null,
				activity.getActiveGrid().getIAdapter().currentDir, modes, items);
		dialog.dismissOnOk = false;
		dialog.show();
	}

	/**
	 * Copy (type 1) and move (type 2) of the items; the target is picked afterwards.
	 */
	public final int startTaskAndRefresh(Set items, boolean silent) {
		return startTask(items, 1, silent);
	}

	public final int moveItems(Set items, boolean silent) {
		return startTask(items, 2, silent);
	}

	/**
	 * Gives the task its destination and starts it; null destination: the active grid's folder.
	 */
	public final void connectAccount(int taskId, String destination, CloudService storage, Properties properties) {
		TaskTypes.OperationTask task = AppImpl.taskManager.getTask(taskId);
		if (task == null) {
			return;
		}
		String dst = destination != null ? destination : activity.getActiveGrid().getIAdapter().currentDir;
		AppImpl.taskManager.setDestination(task.id, dst, storage != null ? storage : activity.getActiveGrid().getIAdapter().storage, null, null, null, properties);
		AppImpl.taskManager.startTask(task, true);
	}

	/**
	 * Prepares the items for the action on a worker thread with a progress dialog (SharedPathTask),
	 * then views or opens them (PostTaskRunnable).
	 */
	public final void startTaskAsync(Set items, int action, boolean confirm, FileInfo item, boolean recursive, boolean silent, boolean keepOpen, boolean force) {
		ProgressDialogHelper.showProgressDialog(activity, new SharedPathTask(this, item, items, action, recursive, confirm, force, silent, keepOpen));
	}

	/**
	 * Runs the task in the grid's folder; the task list shows it.
	 */
	public final void scheduleLoad(PageGridView grid, String path, Object source, int taskId) {
		TaskTypes.OperationTask task = AppImpl.taskManager.getTask(taskId);
		if (task != null && task.type > 4) {
			// Extract and the other tasks that take options ask for them first.
			controller.dispatch(task.type, path, source instanceof CloudService ? (CloudService) source : null, null);
			return;
		}
		connectAccount(taskId, path, source instanceof CloudService ? (CloudService) source : null, null);
		navigator.updateTasksVisibility(taskId, true);
	}

	/**
	 * Gives the task its target folder and storage and starts it.
	 */
	public final void loadTarget(int taskId, String path, CloudService storage, Properties properties) {
		connectAccount(taskId, path, storage, properties);
		navigator.updateTasksVisibility(taskId, true);
	}

	public final void removeTask(TaskTypes.OperationTask task) {
		synchronized (taskHistory) {
			taskHistory.remove(task);
		}
		AppImpl.taskManager.cancelTask(task, true);
	}

	/**
	 * The task's path choice for the items: a browse dialog on the active grid's folder.
	 */
	public final void showPathDialog(int type, Set items) {
		BrowseDialog dialog = new BrowseDialog(activity, ResourceHelper.getText(R.string.choose), activity.getActiveGrid().getIAdapter().currentDir, false, false, null);
		dialog.okListener = new DismissAndSortClick(this, dialog, type, items);
		dialog.addTextButton(R.string.folder, new ArchiveClickListener(this, dialog));
		dialog.show();
	}

	public final RecycleHelper getTaskManager() {
		if (recycler == null) {
			recycler = new RecycleHelper();
		}
		return recycler;
	}

	/**
	 * A create dialog's row: a new file with the label as its name in the grid's folder.
	 */
	public final void runDialogTask(View view, PageGridView grid, String name, int flags, FormDialog dialog) {
		new WorkerThread(new ResolveItemTask(this, grid, name, flags, view, dialog)).start();
	}

	/**
	 * Asks for a folder name, creates it in the parent and hands it to the callback.
	 */
	public final void createFolder(String name, String parent, SettingKeys.ArgsPredicate callback) {
		if (name == null) {
			FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.folder), null);
			dialog.addLengthLimitedInput(R.string.enter_name, 1, 255, true);
			dialog.okListener = v -> {
				android.widget.EditText input = (android.widget.EditText) FormDialog.findViewFromGrandparent(v, R.string.enter_name);
				if (!FormDialog.requireNonEmpty(activity, input, R.string.enter_name)) {
					dialog.dismiss();
					createFolder("" + input.getText(), parent, callback);
				}
			};
			dialog.dismissOnOk = false;
			// Opened from another dialog (the new-item menu, a folder picker), so it must not wait for that one.
			dialog.showForced();
			return;
		}
		new WorkerThread(() -> {
			// createFolder(FileInfo, String) of a storage renames; this one makes the folder.
			FileInfo folder = com.fenbemex.provider.FileOperations.createFolder(parent, name);
			activity.runOnUiThread(new AfterLoadRunnable(folder, null, activity, null));
			if (folder != null && callback != null) {
				activity.runOnUiThread(new CallbackRunner(callback, folder));
			}
		}).start();
	}

	/**
	 * Adds the path to the uri store under the parent id (4 bookmarks, 5 apps).
	 * Bookmarks are the drawer's entries, pid 14, as ItemOpenListener and BookmarkSaveClickListener read them.
	 */
	public final UriRecord buildUri(String path, int parent) {
		// A new row: saveUri only updates a row that exists.
		UriRecord record = AppImpl.database.addUri(parent == 4 ? 14 : parent, path, PathUtils.getFileName(path), "", "", "");
		updateNeeded = true;
		return record;
	}

	/**
	 * Shows the popup list for the grid at the anchor view.
	 */
	public final void showPopupAt(PageGridView grid, List<ListItem> items, View anchor) {
		activity.popup.setAdapter(new MenuItemAdapter<ListItem>(activity, items, R.dimen.popup_item_height, 0), 0);
		activity.popup.setOnItemClickListener(new GridItemClickListener(this, grid, items, null));
		activity.popup.showAt(anchor);
	}

	/**
	 * A popup row chosen for the grid: the tool bar handles it like its own button.
	 */
	public final void handleMenuClick(PageGridView grid, ListItem item, MenuItemAdapter adapter) {
		activity.popup.popup.window.dismiss();
		// The rename dialog's pickers: the preview, a token into the name field, a regex preset
		// into the regex and name fields with the part to type over selected.
		if (item.id == R.id.rename_preview) {
			RenameHelper.showRenamePreview(activity, item.data);
		} else if (item.data != null && item.data.length == 2 && item.data[0] instanceof MiEditText) {
			((MiEditText) item.data[0]).insertText((String) item.data[1]);
		} else if (item.data != null && item.data.length == 6 && item.data[0] instanceof MiEditText) {
			((MiEditText) item.data[0]).setText((String) item.data[1]);
			((MiEditText) item.data[2]).setText((String) item.data[3]);
			((MiEditText) item.data[2]).setSelection((Integer) item.data[4], (Integer) item.data[5]);
		} else {
			navigator.onButtonClick(item.id, null);
		}
	}

	/**
	 * A tap on the tool bar of the focused page.
	 */
	public final void handleClick(View v, int page, boolean toolBar) {
		activate(gridAt(page));
		navigator.onButtonClick(v.getId(), v);
	}

	/**
	 * Opens the item of a server profile: its start (the address with its remote path) in the active grid.
	 */
	public static FileInfo createItem(UriRecord profile, String path, boolean remote, boolean dir, boolean root, String label) {
		String uri = path != null ? path : profile.uri.toString() + profile.getRemotePath();
		FileInfo item = FileInfo.create(ArchiveResolver.resolve(uri, true), uri, dir);
		item.customName = label != null && !root ? label : profile.getName();
		return item;
	}

	/**
	 * A network storage entry of the drawer (null: a new one): the servers dialog edits it.
	 */
	public final void editNetworkStorage(ListItem item) {
		UriRecord record = null;
		if (item != null) {
			record = AppImpl.database.getUriIn((String) (item.getData(1) != null ? item.getData(1) : item.getData(0)), 14);
		}
		PageGridView grid = activity.getActiveGrid();
		if (record == null) {
			// The storage types in the order of Settings → Buttons, Custom last: a row opens the form of its scheme
			// (a cloud's address is its service's), Custom an empty one.
			List<ListItem> rows = app.util.XmlUtils.parseMenu(activity, R.menu.net_list);
			rows.add(new ListItem(R.string.custom));
			ListDialog types = new ListDialog(activity, ResourceHelper.getText(R.string.menu_add_storage), null);
			types.setList(rows, new ListDialog.ClickListener() {
				@Override
				public void onItemClicked(View v, int i) {
					Object id = rows.get(i).getData(0);
					Schemes.Scheme scheme = id != null ? Schemes.getScheme(Integer.parseInt((String) id)) : null;
					new NetworkDialog(activity, false, null, scheme, null, null, null, null, scheme != null && scheme.cloud,
							new BookmarkSaveCallback(NavigationHub.this, false, null, grid)).show();
				}
			}, false);
			types.show();
		} else {
			new NetworkDialog(activity, true, record.uri, record.getDocumentId(), record.getName(), record.kind, record.label, record.config, false,
					new BookmarkSaveCallback(this, true, item, grid)).show();
		}
	}

	/**
	 * Runs the file as a shell script in its folder (Tasker's exec action, the editor's run).
	 */
	public static void runInBackground(Object path) {
		execute(path);
	}

	public static void execute(Object path) {
		String file = "" + path;
		new WorkerThread(new ShellExecRunnable(file)).start();
	}

	// ------------------------------------------------------------------------------------------
	// Item menu jobs that a class of their own does

	/**
	 * The first item's metadata, or the items' tags (the tagger add-on's editor); a file off local
	 * storage is fetched as a local copy first (FileDownloadTask, then FolderIndexTask).
	 */
	final void showMetadata(Set<FileInfo> items, boolean tags) {
		FileInfo first = items.iterator().next();
		if (tags) {
			new MetadataHelper().showMetadataFor(activity, true, items, new SetChangeRefresherTwo(this));
		} else if (first.provider instanceof FileSystemProvider) {
			new MetadataHelper().showMetadataFor(activity, false, items, new SetChangeRefresherOne(this));
		} else {
			ProgressDialogHelper.showProgressDialog(activity, new FileDownloadTask(this, first));
		}
	}

	/**
	 * Asks before the image becomes the audio file's cover, which the tagger add-on writes.
	 */
	final void showCoverDialog(FileInfo audio, FileInfo image) {
		FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.set_as_cover), null);
		dialog.addTextRow(R.string.set_as_cover, image.getName() + " \u2192 " + audio.getName(), true);
		dialog.okListener = new AddArtClickListener(this, audio, image);
		dialog.show();
	}

	/**
	 * Row 0 makes the audio file the ringtone, row 1 the notification sound, row 2 the alarm. A
	 * media store that refuses the file's path (Android 11 on, for an app without legacy storage)
	 * fails the job, as a null uri does.
	 */
	final void showSetAsDialog(FileInfo audio) {
		String[] rows = { ResourceHelper.getText(R.string.ringtone), ResourceHelper.getText(R.string.notification), ResourceHelper.getText(R.string.alarm) };
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.menu_set_as), null);
		dialog.setArrayItems(rows, new RowListener(row -> new WorkerThread(() -> {
			Uri uri = null;
			try {
				uri = RingtoneSetter.setAs(activity, audio.path, 4 + row);
			} catch (RuntimeException e) {
				DebugLog.logErrorTag("HUB", PathUtils.describeError(e));
			}
			AppUtils.postToast(uri != null ? R.string.done : R.string.failed);
		}).start()));
		dialog.show();
	}

	/**
	 * The other items are appended to the first one, each after the separator typed.
	 */
	final void showMergeDialog(Set<FileInfo> items) {
		Set<FileInfo> others = new LinkedHashSet<FileInfo>(items);
		FileInfo target = others.iterator().next();
		others.remove(target);
		StringBuilder names = new StringBuilder();
		for (FileInfo item : others) {
			names.append(names.length() > 0 ? "\n" : "").append(item.getName());
		}
		FormDialog dialog = new AlertDialog(activity, ResourceHelper.getString2(R.string.merge_x_with, new Object[] { " " + target.getName() }), null);
		dialog.addTextRow(R.string.merge, names, true);
		dialog.addInput(R.string.separate_with, android.text.InputType.TYPE_CLASS_TEXT, "");
		dialog.okListener = new MergeClickListener(this, "", target, others);
		dialog.show();
	}

	/**
	 * Saves the audio items as a playlist of their paths in the grid's folder, under the name typed.
	 */
	final void showPlaylistDialog(Set<FileInfo> items, PageGridView grid) {
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (FileInfo item : items) {
			m3u.append(item.path).append('\n');
		}
		FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.playlist), null);
		dialog.addLengthLimitedInput(R.string.enter_name, 1, 255, true);
		dialog.okListener = new StartTaskClickListener(activity, m3u, grid.getIAdapter().currentDir, dialog, this);
		dialog.dismissOnOk = false;
		dialog.show();
	}

	/**
	 * A command for the grid's folder: the shell's, an SSH server's exec or an FTP server's SITE.
	 */
	final void showCommandDialog(PageGridView grid) {
		FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.execute), null);
		dialog.addLengthLimitedInput(R.string.enter_command, 1, 4096, true);
		dialog.okListener = new CommandRunClick(this, grid);
		dialog.dismissOnOk = false;
		dialog.show();
	}

	/**
	 * Opens or shares the items through a copy in the temp folder or, on a cloud, a public link.
	 */
	final void showSharedPathDialog(Set<FileInfo> items, boolean share) {
		FileInfo first = items.iterator().next();
		Schemes.Scheme scheme = Schemes.getScheme(first.path);
		FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(share ? R.string.share_copy : R.string.open_copy), null);
		NestedRadioGroup group = scheme != null && scheme.cloud ? dialog.addRadioGroup(null, null, true, R.string.save_in_temp, R.string.public_link)
				: dialog.addRadioGroup(null, null, true, R.string.save_in_temp);
		dialog.okListener = share ? new RadioSubmitClickListener(this, items, group, scheme, false) : new RadioSelectionListener(this, items, group, first, true);
		dialog.show();
	}

	/**
	 * Keeps in the selection only the files of the type picked (documents, images, audio, video,
	 * archives, apks).
	 */
	final void showKeepTypeDialog() {
		int[] labels = { R.string.media_document, R.string.media_image, R.string.media_audio, R.string.media_video, R.string.media_archive, R.string.media_apk };
		List<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < labels.length; i++) {
			items.add(new ListItem(i, null, ResourceHelper.getText(labels[i])));
		}
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.filter), null);
		dialog.dismissOnItemClick = false;
		dialog.setList(items, new RenameActionItemListener(items, activity, args -> {
			dialog.dismiss();
			return true;
		}), false);
		dialog.show();
	}

	// ------------------------------------------------------------------------------------------
	// Dialogs on the folder and its items

	/**
	 * A folder's lock: a key locks it (SetKeyClickListener), the key of a locked one opens it for
	 * this run, and Remove takes the lock off (RemoveKeyClickListener).
	 */
	final void showFolderLock(PageGridView grid, String path) {
		UriRecord record = AppImpl.uriDatabase.getUriIn(path, 0);
		FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(record == null ? R.string.lock : R.string.unlock), getPathTitle(path, true));
		dialog.addLengthLimitedInput(R.string.enter_key, 129, 100, true);
		if (record != null) {
			dialog.addButton(R.string.remove, new RemoveKeyClickListener(this, record, path, grid, dialog));
		}
		dialog.okListener = new SetKeyClickListener(this, record, path, grid, dialog);
		dialog.dismissOnOk = false;
		dialog.show();
	}

	/**
	 * Duplicate files under the grid's folder; a tap on a group unfolds its files.
	 */
	final void findDuplicates(PageGridView grid) {
		ScannerDialog dialog = new ScannerDialog(activity, ResourceHelper.getText(R.string.scan), ResourceHelper.getText(R.string.no_item),
				new Class<?>[] { DuplicateScanner.class }, new NavigationHub$2(this, grid), grid.getIAdapter().currentDir);
		// A tap on a group unfolds its files (NavigationHub$2) in the open dialog; a file's button deletes it.
		dialog.dismissOnItemClick = false;
		dialog.resultAdapter.setIconDrawable(new RemoveDuplicateClickListener(this, dialog), Theme.getDrawableOrError(R.drawable.button_delete), R.string.delete);
		dialog.show();
	}

	/**
	 * Sizes of what is under the grid's folder.
	 */
	final void analyzeFolder(PageGridView grid) {
		new ScannerDialog(activity, ResourceHelper.getText(R.string.details), ResourceHelper.getText(R.string.no_item),
				new Class<?>[] { AnalyzeScanner.class }, false, new NavigationHub$24(this), grid.getIAdapter().currentDir).show();
	}

	/**
	 * The charset the archive's names are read with; the automatic entry comes first.
	 */
	final void showArchiveCharsets(String path) {
		List<ListItem> items = CharsetInfo.buildChoiceItems(AppImpl.settings.archiveCharset);
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.charset), null);
		dialog.setList(items, new NavigationHub$3(this, items, path), false);
		dialog.show();
	}

	/**
	 * The new-item menu of the grid's folder: each row's label names what is created.
	 */
	final void showCreateMenu(PageGridView grid) {
		List<ListItem> items = app.util.XmlUtils.parseMenu(activity, R.menu.add_menu);
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.new1), null);
		dialog.setList(items, new CreateRowListener(items, grid), false);
		dialog.show();
	}

	/**
	 * The new-folder row asks for the folder's name and lists the folder again, the new-file row
	 * for the file's name, the add-storage row opens the storage dialog; other rows
	 * create what their label names (NavigationHub$6).
	 */
	final class CreateRowListener extends ListDialog.ClickListener {
		final List<ListItem> items;
		final PageGridView grid;

		CreateRowListener(List<ListItem> items, PageGridView grid) {
			this.items = items;
			this.grid = grid;
		}

		@Override
		public void onItemClicked(View view, int i) {
			if (items.get(i).id == R.id.menu_new_folder) {
				createFolder(null, grid.getIAdapter().currentDir, new ClearPathCallback(NavigationHub.this));
			} else if (items.get(i).id == R.id.menu_new_file) {
				// The new file's name; CreateFileClick makes it, empty, in the grid's folder.
				FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.new_file), null);
				dialog.addLengthLimitedInput(R.string.enter_name, 1, 255, true);
				dialog.okListener = new CreateFileClick(NavigationHub.this, false, grid.getIAdapter().currentDir, dialog, grid, null);
				dialog.dismissOnOk = false;
				dialog.showForced();
			} else if (items.get(i).id == R.id.menu_new_document) {
				// Name and type of the new document; the type rewrites the name's extension.
				FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.file_doc), null);
				dialog.addLengthLimitedInput(R.string.enter_name, 1, 255, true);
				NestedRadioGroup types = dialog.addRadioGroup(null, ExtensionUpdater.extensionListener, true, R.string.file_doc,
						R.string.file_pdf, R.string.file_sheet, R.string.file_slide);
				dialog.okListener = new CreateTypeClick(NavigationHub.this, types, grid, dialog);
				dialog.dismissOnOk = false;
				dialog.showForced();
			} else if (items.get(i).id == R.id.menu_new_db) {
				// The database's name; SqlEditorOpenClick creates it in the grid's folder.
				AlertDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.menu_new_db), null);
				dialog.addLengthLimitedInput(R.string.enter_name, 1, 255, true);
				dialog.okListener = new SqlEditorOpenClick(NavigationHub.this, dialog, grid);
				dialog.dismissOnOk = false;
				dialog.showForced();
			} else if (items.get(i).id == R.id.menu_new_symlink) {
				// The link's name and the path it points at; PathPairClick makes it in the grid's folder.
				FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.symlink), null);
				dialog.addLengthLimitedInput(R.string.enter_name, 1, 255, true);
				dialog.addLengthLimitedInput(R.string.enter_path, 1, 4096, false);
				dialog.okListener = new PathPairClick(NavigationHub.this, grid, dialog);
				dialog.dismissOnOk = false;
				dialog.showForced();
			} else if (items.get(i).id == R.id.menu_new_encfs) {
				// Name and key of the new volume, once this list has closed; ItemCallback shows the made folder.
				grid.uiHandler.post(() -> EncFsExplorer.showCreateDialog(activity, grid, new ItemCallback(NavigationHub.this, grid)));
			} else if (items.get(i).id == R.id.menu_add_storage) {
				// As in the drawer's storage menu: the storage dialog opens once this list has closed.
				grid.uiHandler.postDelayed(new ResetTask(NavigationHub.this), 280L);
			} else {
				new NavigationHub$6(NavigationHub.this, items, grid).onItemClicked(view, i);
			}
		}
	}

	/**
	 * Where to add the item: rows 0 and 1 are the bookmarks and the apps (NavigationHub$14); row 2,
	 * the home screen, asks for the shortcut's name and kind, and NewItemClickListener places it.
	 */
	final void showAddToDialog(FileInfo item) {
		String[] rows = { ResourceHelper.getText(R.string.bookmarks), ResourceHelper.getText(R.string.media_app), ResourceHelper.getText(R.string.home_screen) };
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.add), null);
		NavigationHub$14 store = new NavigationHub$14(this, item);
		dialog.setArrayItems(rows, new RowListener(position -> {
			if (position != 2) {
				store.onItemClicked(null, position);
				return;
			}
			FormDialog shortcut = new AlertDialog(activity, ResourceHelper.getText(R.string.home_screen), null);
			shortcut.addEditText(R.string.enter_name, ResourceHelper.getText(R.string.enter_name), item.getName(), true);
			shortcut.addComboWithItems(R.string.type, 1, new Object[] { ResourceHelper.getText(R.string.media_app), ResourceHelper.getText(R.string.home_screen) }, -1, null, false);
			shortcut.okListener = new NewItemClickListener(activity, item, shortcut);
			shortcut.dismissOnOk = false;
			shortcut.showForced();
		}));
		dialog.show();
	}

	/**
	 * Thumbnails to clear: row 0 all of them, row 1 those of the grid's items.
	 */
	final void showThumbnailDialog(PageGridView grid) {
		String[] rows = { ResourceHelper.getText(R.string.all), ResourceHelper.getText(R.string.current_folder) };
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.clear), null);
		dialog.setArrayItems(rows, new NavigationHub$23(this, grid));
		dialog.show();
	}

	/**
	 * Saving the tabs: row 0 switches saving them on exit, row 1 saves them now.
	 */
	final void showTabsDialog() {
		Drawable on = Theme.getDrawable(R.drawable.icon_visible, false);
		Drawable off = Theme.getDrawable(R.drawable.icon_invisible, false);
		List<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem(0, AppImpl.settings.getSaveTabsOnExit() ? on : off, ResourceHelper.getText(R.string.exit)));
		items.add(new ListItem(1, Theme.getDrawable(R.drawable.button_save, false), ResourceHelper.getText(R.string.save)));
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.tab_menu), null);
		dialog.dismissOnItemClick = false;
		dialog.setList(items, new NavigationHub$21(this, items, on, off, dialog), false);
		dialog.show();
	}

	/**
	 * Sends the items to another device over TCP; a folder goes with every file in it, each under
	 * its path in the folder (TcpSender walks it).
	 */
	final void sendToDevice(Set<FileInfo> items, PageGridView grid) {
		TcpSender.showSendDialog(activity, items, new NavigationHub$10(this, grid));
	}

	// ------------------------------------------------------------------------------------------
	// Servers

	/**
	 * Starts or stops a server service: stopping always works, starting needs a connection. The
	 * widget id tells the service which notification and widget are its own.
	 */
	public static void toggleService(Context context, Class<?> service, int type, int widgetId, boolean stop, boolean connected, String path, int flags) {
		Intent intent = new Intent(context, service);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		if (stop) {
			context.stopService(intent);
			return;
		}
		if (!connected) {
			AppUtils.postToast(R.string.check_connection);
			return;
		}
		if (!TextUtils.isEmpty(path)) {
			intent.putExtra("root", path);
		}
		intent.putExtra("flags", flags);
		context.startService(intent);
	}

	public static void startFtpServer(Context context, String path, int flags) {
		toggleService(context, com.fenbemex.services.FTPServerService.class, 0, 132465, com.fenbemex.services.FTPServerService.isServerRunning(),
				NetworkAddressProvider.isWifiConnected(), path, flags);
	}

	public static void startHttpServer(Context context, String path, int flags) {
		toggleService(context, com.fenbemex.services.HTTPServerService.class, 1, 132466, com.fenbemex.services.HTTPServerService.isRunning(),
				NetworkAddressProvider.isWifiConnected(), path, flags);
	}

	public static void startTcpServer(Context context, String path, int flags) {
		toggleService(context, com.fenbemex.services.TCPServerService.class, 4, 132464, com.fenbemex.services.TCPServerService.isRunning(),
				NetworkAddressProvider.isWifiConnected() || com.fenbemex.services.WifiDirectHelper.hasP2pInterface(), path, flags);
	}

	/**
	 * The servers menu (MenuIds 11): a row starts or stops its server on the grid's folder, the
	 * row's settings icon opens that server's settings screen (ServerStartListener).
	 */
	final void showServersMenu(PageGridView grid) {
		List<ListItem> items = app.util.XmlUtils.parseMenu(activity, app.util.MenuIds.getMenuRes(11));
		for (ListItem item : items) {
			item.editable = true;
		}
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(app.util.MenuIds.getTitleRes(11)), null);
		dialog.setListItems(items, new ServerRowListener(items, grid), 0, new ServerStartListener(this, items), R.drawable.ntf_settings, R.string.settings, false);
		dialog.show();
	}

	final class ServerRowListener extends ListDialog.ItemListener {
		final List<ListItem> items;
		final PageGridView grid;

		ServerRowListener(List<ListItem> items, PageGridView grid) {
			this.items = items;
			this.grid = grid;
		}

		@Override
		public void onItemClicked(View v, int position) {
			String path = grid.getIAdapter().currentDir;
			int id = items.get(position).id;
			if (id == R.id.server_ftp) {
				startFtpServer(activity, path, 0);
			} else if (id == R.id.server_http) {
				startHttpServer(activity, path, 0);
			} else {
				startTcpServer(activity, path, 0);
			}
		}
	}
}
