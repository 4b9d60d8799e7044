package com.fenbemex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.WorkerThread;

import com.fenbemex.resources.SizeUtils;
import com.fenbemex.AppImpl;
import com.fenbemex.ButtonsManager;
import com.fenbemex.NavigationHub;
import com.fenbemex.adapter.CursorItemList;
import com.fenbemex.adapter.FilterableItemList;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.UriRecord;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.PopupMenuHelper;
import com.fenbemex.UriRecord;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.http.CloudProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.EncFsExplorer;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiPager;
import com.fenbemex.widgets.PageGridView;
import com.fenbemex.widgets.TabBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The launcher: the browse screen. It sets the page layout and hands the pages, the drawer and the
 * bars to its NavigationHub, which does the browsing. No anonymous classes here: the names
 * BrowseActivity$N are taken by the classes it hands its state to.
 */
public class BrowseActivity extends FenbemexActivity {

	/**
	 * A login request for a server profile: its uri and the optional lock password.
	 */
	public final class LoginInfo implements CloudProvider.AuthListener {
		public final String uri;
		public final String password;

		public LoginInfo(String uri, String password) {
			this.uri = uri;
			this.password = password;
		}

		/**
		 * The sign-in gave credentials: they go into the storage's record (its key as the user, its
		 * secret as the password, as the storage's login takes them), with the optional lock, and
		 * the storage opens.
		 */
		@Override
		public void onResult(Credentials credentials) {
			UriRecord record = AppImpl.serverProfiles.getProfile(uri, 14);
			if (record != null) {
				record.kind = credentials.key;
				record.label = credentials.secret;
				if (!TextUtils.isEmpty(password)) {
					record.setProperty("lock", password);
				}
				AppImpl.database.saveUri(record, true);
				// the storage signs in again, with these
				ArchiveResolver.invalidate(record.uri);
			}
			openPath(getActiveGrid(), uri);
		}
	}

	/**
	 * Raised while a floating drawer moves or is open, so the pages take no touches meanwhile.
	 */
	public static final class TouchLock {
		public boolean enabled;
	}

	static BrowseActivity current;

	/**
	 * One controller under the names its callers know it by.
	 */
	public NavigationHub navigationHub, navigation, hub, browser, pageLayout, gridHelper, cache, pageHandler;
	/**
	 * The pager of the pages, one grid per page, under the names its callers use.
	 */
	public MiPager pager, pages, pageManager;
	public TabBar tabBar;
	public View contentView;
	public PopupMenuHelper popup;
	public final TouchLock touchLock = new TouchLock();
	/**
	 * The selection bar: the count of the top bar, which the hub's tool bars keep.
	 */
	public ButtonsManager selectionBar;
	final BrowseActivity$1 pathListener = new BrowseActivity$1(this);
	/**
	 * Tab paths saved on exit, restored once the pages are laid out.
	 */
	public List<String> pendingState;

	public static BrowseActivity getCurrent() {
		return current;
	}

	/**
	 * Makes the grid with this view id the one the bars and menus act on.
	 */
	public static void setActiveGrid(int id) {
		if (current == null || current.pager == null) {
			return;
		}
		for (PageGridView grid : current.pager.getGrids()) {
			if (grid.getId() == id) {
				current.pager.currentGrid = grid;
				return;
			}
		}
	}

	/**
	 * Sets the active grid's selection; null clears it.
	 */
	public static void setSelection(Set selection) {
		if (current != null && current.navigationHub != null) {
			current.navigationHub.setSelection(current.getActiveGrid(), selection);
		}
	}

	/**
	 * Keeps in the active grid's selection only the files with one of these extensions.
	 */
	public static void applyExtensionFilter(Set<String> extensions) {
		if (current == null || current.navigationHub == null) {
			return;
		}
		PageGridView grid = current.getActiveGrid();
		for (FileInfo item : new ArrayList<FileInfo>(grid.getIAdapter().getSelectedItems())) {
			if (item.remote || !extensions.contains(("" + item.extension).toLowerCase(Locale.ENGLISH))) {
				// The flag is inverted: true takes the item out of the selection.
				grid.getIAdapter().setSelected(true, item);
			}
		}
		grid.getIAdapter().notifyDataSetChanged();
		current.navigationHub.updateSelection(grid);
	}

	/**
	 * Folders always pass; a file passes unless the listing asks for trusted entries only and it is
	 * not one.
	 */
	public static boolean isAccessible(boolean remote, boolean trusted) {
		return remote || trusted || current == null || current.navigationHub == null || !current.navigationHub.trustedOnly;
	}

	/**
	 * Folders always count; files count when no type filter is set or their extension is in it.
	 */
	public static boolean isVisibleEntry(boolean remote, String extension) {
		Set<String> filter = current == null || current.navigationHub == null ? null : current.navigationHub.typeFilter;
		return remote || filter == null || filter.contains(("" + extension).toLowerCase(Locale.ENGLISH));
	}

	/**
	 * The file operation the screen is showing progress for, or null.
	 */
	public static Object getCurrentOperation() {
		return current == null || current.navigationHub == null ? null : current.navigationHub.getRunningTask();
	}

	/**
	 * OK on the untrusted certificate dialog: remembers the trust in the profile when asked to, then
	 * opens the path again.
	 */
	public static void trustCertificate(String path, UriRecord profile, View v) {
		CheckBox remember = (CheckBox) FormDialog.findViewFromGrandparent(v, R.string.remember);
		profile.setProperty("trust", "true");
		if (remember != null && remember.isChecked()) {
			AppImpl.serverStore.saveProfile(profile, true);
		}
		if (current != null) {
			current.openPath(current.getActiveGrid(), path);
		}
	}

	/**
	 * Runs on a worker: tries the key on the encrypted folder and tags the button with the outcome.
	 */
	public static void unlock(EncFsExplorer explorer, String password, View v) {
		try {
			explorer.setPassword(password);
			v.setTag(R.id.input_text, true);
		} catch (Exception e) {
			DebugLog.logErrorTag("BrowseActivity", PathUtils.describeError(e));
			AppUtils.postToast(R.string.wrong_key);
		}
	}

	/**
	 * Cancel on the key dialog of an encrypted folder: the grid goes back to where it came from.
	 */
	public static void unlockEncrypted(PageGridView grid, View v) {
		if (current != null && current.navigationHub != null) {
			current.navigationHub.goBack(grid);
		}
	}

	public static void onUnlockCancelled(View v) {
		if (current != null) {
			unlockEncrypted(current.getActiveGrid(), v);
		}
	}

	/**
	 * A new page at the index: a pull-to-refresh wrapper around the page's grid, whose items answer
	 * taps and long presses.
	 */
	public final PageGridView createPage(int index) {
		android.a.c.g.b_2 layout = new android.a.c.g.b_2(this, null);
		PageGridView grid = new PageGridView(this);
		grid.setId(View.generateViewId());
		// Set before the adapter, which reports its data to it at once.
		grid.setScrollDirectionChanged(navigationHub);
		setGridAdapter(grid, false);
		layout.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setOnRefreshListener(new ChildLayoutCallback(this, layout));
		pager.addView(layout, index);
		return grid;
	}

	/**
	 * Gives the grid the adapter its folder needs: a cursor list for media categories, else a
	 * plain item list.
	 */
	public final GridBase setGridAdapter(PageGridView grid, boolean category) {
		GridBase old = grid.getIAdapter();
		GridBase adapter;
		if (category) {
			CursorItemList cursorList = new CursorItemList(grid);
			cursorList.filterProvider = new BrowseFilterQueryProvider(this, cursorList);
			adapter = cursorList;
		} else {
			adapter = new FilterableItemList(grid);
		}
		if (old != null) {
			adapter.setCurrentDir(old.currentDir);
			adapter.gridConfig = old.gridConfig;
		}
		adapter.clickListener = new DragDropListener(this, grid);
		adapter.longClickListener = new GridLongPressListener(this, grid);
		grid.setAdapter(adapter);
		return adapter;
	}

	public final PageGridView getActiveGrid() {
		return pager.currentGrid != null ? pager.currentGrid : (PageGridView) pager.getPageView(pager.getFocusedPage());
	}

	public final PageGridView getCurrentGrid() {
		return getActiveGrid();
	}

	public final PageGridView getCurrentPage() {
		return getActiveGrid();
	}

	public final PageGridView getActivePage() {
		return getActiveGrid();
	}

	public final PageGridView getUiRoot() {
		return getActiveGrid();
	}

	/**
	 * Keeps the active grid's folder as the one to open next time, and returns the grid.
	 */
	public final PageGridView saveLastPath() {
		PageGridView grid = getActiveGrid();
		if (grid.getIAdapter() != null) {
			AppImpl.settings.setLastPath(grid.getIAdapter().currentDir);
		}
		return grid;
	}

	public final NavigationHub getCurrentTab() {
		return navigationHub;
	}

	public final void openPath(PageGridView grid, String path) {
		navigationHub.load(grid, path);
	}

	public final void updateGrid(PageGridView grid, boolean animate) {
		// the grid shows what its list holds now (a failed listing left it empty)
		grid.getIAdapter().refreshAll();
		applyViewSettings(grid, animate);
	}

	public final void setRefreshing(PageGridView grid, boolean refreshing) {
		grid.setRefreshing2(refreshing);
	}

	/**
	 * Works out the columns of the grid's view mode for the page width and lays the grid out with
	 * them.
	 */
	public final void applyViewSettings(PageGridView grid, boolean animate) {
		if (grid.getIAdapter() == null) {
			return;
		}
		app.util.ViewPrefs.ViewMode config = grid.getIAdapter().gridConfig;
		// A folder without its own font size uses the default one (saveViewState leaves it out).
		if (config.itemPadding <= 0) {
			config.itemPadding = SizeUtils.primaryTextSize;
		}
		int span = grid.getPageGridWidth();
		int cell = config.itemHeight > 0 ? config.itemHeight : grid.getItemWidthForMode(config.viewMode);
		int columns = Math.max(1, span / Math.max(1, Math.min(cell, span)));
		config.itemWidth = columns;
		config.itemHeight = span / columns;
		grid.setPageState(config, false);
		if (navigationHub != null) {
			navigationHub.navigator.updateViewButtons(grid);
		}
	}

	/**
	 * The primary and secondary actions of a page: opening the storage root, and going up.
	 */
	public final boolean runPrimaryAction(boolean newTab) {
		return navigationHub.openHome(newTab);
	}

	public final boolean runSecondaryAction(boolean toRoot) {
		return navigationHub.goUp(getActiveGrid(), toRoot);
	}

	/**
	 * The startup lock was passed (RunOnUiRunnable calls this only then): the app is unlocked,
	 * and with reload the pages list their folders again.
	 */
	public final void onAccessChecked(boolean reload) {
		AppImpl.unlocked = true;
		if (reload) {
			navigationHub.reloadAll();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.page_browse);
		popup = helper;
		contentView = findViewById(R.id.page_content);
		pager = pages = pageManager = (MiPager) findViewById(R.id.pager);
		navigationHub = navigation = hub = browser = pageLayout = gridHelper = cache = pageHandler = new NavigationHub(this);
		selectionBar = navigationHub.navigator;
		// The pages are laid out now; their folders load once the pager has its size.
		new DelayedPageRunnable(this, navigationHub.init(getIntent())).run();
		AppImpl.taskManager.showTaskDialog(this, getIntent());
		if (tabBar != null) {
			// The tab bar's menu button acts on the focused page.
			tabBar.setOnClickListener(new PageClickListener(this));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		AppImpl.taskManager.showTaskDialog(this, intent);
		// The app's own viewers name the item by real_path and ask for a tab of its own (tab_index).
		String path = intent.hasExtra("real_path") ? AppUtils.normalizePath(intent.getStringExtra("real_path")) : NavigationHub.getIntentPath(intent);
		if (!TextUtils.isEmpty(path)) {
			navigationHub.openLocation(intent.getBooleanExtra("add_tab", false) || intent.getBooleanExtra("tab_index", false), path);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		current = this;
		if (!AppImpl.unlocked && AppImpl.settings.getStartupPassword()) {
			new WorkerThread(new RunOnUiRunnable(this, getActiveGrid().getIAdapter().currentDir, true)).start();
		}
		if (NavigationHub.updateNeeded) {
			NavigationHub.updateNeeded = false;
			navigationHub.reloadBookmarks(navigationHub.bookmarkList);
		}
	}

	@Override
	protected void onPause() {
		navigationHub.saveGridState();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		AppImpl.usbHelper.listeners.remove(navigationHub);
		AppImpl.database.removeListener(navigationHub);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (!navigationHub.onBack()) {
			finishActivity();
		}
	}

	@Override
	public void onActionDone(int actionId, boolean notify, String... fileNames) {
		// 0 is a storage change: the drawer lists the storages again before the pages reload.
		if (actionId == 0) {
			navigationHub.reloadBookmarks(navigationHub.bookmarkList);
		}
		navigationHub.reloadAll();
	}

	/**
	 * A media or local update: with a path only the grid showing it lists again, else all do.
	 */
	@Override
	public void onIntentReceived(String key, Intent intent) {
		String path = NavigationHub.getIntentPath(intent);
		if (TextUtils.isEmpty(path)) {
			navigationHub.reloadAll();
		} else {
			// An added or removed item changes the folder that holds it.
			pathListener.onPathChanged(intent.hasExtra("add") || intent.hasExtra("remove") ? AppUtils.getParentPath(path) : path);
		}
	}

	@Override
	public void onStoragePermissionGranted() {
		navigationHub.reloadBookmarks(navigationHub.bookmarkList);
		navigationHub.reloadAll();
	}
}
