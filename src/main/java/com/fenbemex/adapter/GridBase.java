/*
 * Binds FileInfo items into ListItemView cells of a paged grid, keeps the selection with its
 * counts and total size, and builds the section headers that drive both the fast scroller titles
 * and the grid spans. Each cell is wrapped in an ItemHolder, and bindView fills its name, info
 * line, subtitle, check state and icon from getItem(position). getItem, getItems, getCount and
 * getSortMode return only empty defaults here. The selection methods change the LinkedHashSet
 * through setSelected or updateSelectionSize so that scrollPosition and totalSize stay in step,
 * and clearSelection resets all three. The constructor makes one ItemCallback the listener of the
 * shared folder scanner and icon loader, so their asynchronous results come back through it.
 */
package com.fenbemex.adapter;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.SortPrefs;
import app.util.Spans;
import app.util.ViewPrefs;

import android.a.d.c.l_2;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.FileListItemView;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiPager;
import com.fenbemex.widgets.ListItemView;
import com.fenbemex.widgets.PageGridView;
import com.fenbemex.widgets.scroller.FastScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridBase extends l_2.a_2<l_2.w_2> implements FastScroller.ItemChangeListener {

	/**
	 * Receives the results of the folder scanner and the icon loader; the constructor sets
	 * itemHandler on both, so each result reaches the holder that was passed with it.
	 */
	public interface ItemCallback {
		public void onItemClicked(FileInfo item, ListItemView holder);

		public void onItemLoading(FileInfo item, ListItemView holder);

		public void onItemLoaded(FileInfo item, ListItemView holder);

		public void onThumbnailLoaded(boolean success, FileListItemView holder, Bitmap iconBitmap);
	}

	public interface ItemClickListener {
		public void onItemClick(ListItemView view, int position);
	}

	public interface ItemLongClickListener {
		public boolean onItemLongClick(int position);
	}

	/**
	 * Called at the end of onRefresh(boolean); refresh() is only a default alias for onRefresh().
	 */
	public interface RefreshListener {
		public void onRefresh();

		default void refresh() {
			onRefresh();
		}
	}

	/**
	 * Tells the grid that its data changed: reload() and notifyChanged() redraw every item,
	 * notifyItemChanged one position, and notifyItemRefreshed one position with a full rebind.
	 */
	public class Notifier {
		public void reload() {
			a_5.a();
		}

		public void notifyChanged() {
			a_5.a();
		}

		public void notifyItemChanged(int position) {
			GridBase.this.notifyItemChanged(position);
		}

		/**
		 * Setting visible makes bindView take its full rebuild branch for this item, and that
		 * branch clears the flag again.
		 */
		public void notifyItemRefreshed(int position) {
			FileInfo item = getItem(position);
			if (item != null)
				item.visible = true;
			GridBase.this.notifyItemChanged(position);
		}

		/**
		 * Reads currentDir at call time, so the answer follows the latest setCurrentDir.
		 */
		public boolean isSearch() {
			return Storages.isSearchPath(currentDir);
		}
	}

	/**
	 * The loader of the grid's folder: reload() lists the folder again, as a pull on the grid does.
	 */
	public final class Loader extends Notifier {
		@Override
		public void reload() {
			// Inside a BrowseActivity the browser lists this page's folder again; elsewhere only
			// the base reload runs.
			if (pageView.getContext() instanceof com.fenbemex.activities.BrowseActivity) {
				((com.fenbemex.activities.BrowseActivity) pageView.getContext()).browser.refresh(pageView, null);
			} else {
				super.reload();
			}
		}
	}

	/**
	 * A single Notifier is reachable under three names; source and observer are the same object as
	 * notifier.
	 */
	public final Notifier notifier = new Notifier(), source = notifier, observer = notifier;
	public final Loader loader = new Loader();

	public final ItemAnimator animState = new ItemAnimator();

	public final Set<FileInfo> selected = new LinkedHashSet<FileInfo>();
	/**
	 * selection is an alias of selected, not a second set, so a change through either is seen by
	 * both.
	 */
	public final Set<FileInfo> selection = selected;

	/**
	 * Used as a pair of counters, not a scroll offset: x counts selected items that are not remote
	 * and y counts selected remote items.
	 */
	public final Point scrollPosition = new Point();

	public boolean forceRedraw;
	/**
	 * Feeds the view type in a() and the scan rule in bindView; onRefresh sets it to -1, and any
	 * value of 0 or below makes a() use 8192 instead.
	 */
	public int filterFlags;
	public boolean pathChanged;
	public boolean suspended;

	public boolean showHidden;
	public boolean multiSelect;
	// Items can be dragged onto the listed folder, but not onto a category listing.
	public final boolean dragEnabled = !(this instanceof CursorItemList);
	/**
	 * Sum over the selection of cacheTime for remote items and extraSize for the others.
	 */
	public long totalSize;
	public ItemClickListener clickListener;
	public ItemLongClickListener longClickListener;
	public RefreshListener refreshListener;

	/**
	 * Maps a directory to its label; getLabel reads only the entry for currentDir.
	 */
	private final Map<String, String> labelCache = new HashMap<String, String>();

	private final Drawable dividerDrawable = Theme.getDrawable(R.drawable.grid_column_divider, true);

	public ViewPrefs.ViewMode gridConfig = ViewPrefs.ViewMode.createDefault();
	/**
	 * The position drawn as hovered; -1 matches no position.
	 */
	public int highlightIndex = -1;
	public String currentDir = "/";
	/**
	 * setCurrentDir assigns path, currentPath and currentDir together, so all three stay equal.
	 */
	public String path = currentDir, currentPath = currentDir;
	public String filterPath;
	public boolean needsReload = true;
	public CloudService storage;

	/**
	 * First segment of filterPath below currentDir, or null; bindView marks the cell whose name
	 * equals it as visited.
	 */
	private String currentDirName;
	private FileInfo currentItem;
	/**
	 * True when currentDir is a mixed-content URI; bindView then queues remote items for scanning
	 * only in the special-directory or filter cases.
	 */
	private boolean dirty;
	/**
	 * Maps the position of each section's first item to the section title, with keys in ascending
	 * order.
	 */
	private final SparseArray<String> sectionHeaders = new SparseArray<String>();
	private final int highlightColor = Theme.getColorOrBlack("HIGHLIGHT_GRID_ITEM");
	private boolean isSpecialDir;
	/**
	 * Stays null until buildSections finishes, and getSectionName returns null while it is.
	 */
	private String[] sectionTitles;

	private final ItemCallback itemHandler = new ItemCallback() {

		@Override
		public void onThumbnailLoaded(boolean success, FileListItemView holder, Bitmap iconBitmap) {
			holder.setThumbnail(success, iconBitmap);
			applyDefaults(holder);
		}

		@Override
		public void onItemLoading(final FileInfo item, ListItemView holder) {
			bindItem(item, holder);
			applyDefaults(holder);
		}

		@Override
		public void onItemClicked(FileInfo item, ListItemView holder) {
			// Only grid-layout cells whose icon binds get refreshed; the other cells are left as
			// they are.
			if (!holder.item.isGridLayout() || !AppImpl.iconProvider.bindIcon(holder, item))
				return;
			applyDefaults(holder);
		}

		@Override
		public void onItemLoaded(FileInfo item, final ListItemView holder) {
			bindItem(item, holder);
			if (holder.item.isColumnLayout())
				bindSummary(holder, item, true);
			int type = item.type;
			// For these item types the icon is bound again once loading has finished.
			if (type == 16384 || type == 32768 || type == 65536 || type == 262144 || type == 524288)
				AppImpl.iconProvider.bindIcon(holder, item);
			applyDefaults(holder);
		}

		private void bindItem(final FileInfo item, ListItemView holder) {
			// Cells that do not allow a preview keep their current info and subtitle.
			if (!holder.item.isPreviewAllowed())
				return;
			holder.info = formatLabel(item, holder.item.viewMode);
			holder.setSubtitle(formatSize(item.cacheTime), false);
		}

		private void applyDefaults(FileListItemView holder) {
			// The flag is true when this call runs on a thread other than the main one.
			holder.refreshIcon(!AppUtils.isMainThread());

		}

	};

	private final android.a.d.c.h_2 layoutManager;

	PageGridView pageView;

	/**
	 * Takes the grid layout from the view and gives it a span lookup: each position spans 1 cell,
	 * plus the getNextPosition filler when parents are grouped. Assigning itemHandler to the
	 * shared scanner and icon loader replaces whatever callback they held before.
	 */
	public GridBase(PageGridView view) {
		pageView = view;
		layoutManager = view.getGridLayout();
		layoutManager.g = new android.a.d.c.h_2.c_2() {

			@Override
			public int a(int position) {
				int offset = 0;
				if (getSortMode().groupParents) {
					offset = getNextPosition(position);
				}
				return 1 + offset;
			}
		};
		AppImpl.folderScanner.listener = itemHandler;
		AppImpl.iconProvider.loader.callback = itemHandler;
	}

	/**
	 * Returns -1 while itemWidth is 0 or less; otherwise viewMode plus filterFlags, or plus 8192
	 * when filterFlags is 0 or below, so viewMode 4 with filterFlags -1 gives 8196.
	 */
	@Override
	public final int a() {
		if (gridConfig.itemWidth <= 0)
			return -1;
		return gridConfig.viewMode + (filterFlags > 0 ? filterFlags : 8192);
	}

	/**
	 * Delegates to getCount, which returns 0 here.
	 */
	@Override
	public int b() {
		return getCount();
	}

	/**
	 * The data accessors below return empty defaults: 0 items, an empty Point, -1 for any index
	 * and null items.
	 */
	public int getCount() {
		return 0;
	}

	public Point filter(String filter, int type) {
		return new Point();
	}

	public int getItemSection(FileInfo item) {
		return 0;
	}

	public int removeItem(FileInfo item) {
		return -1;
	}

	public int getItemSpan(FileInfo item) {
		return -1;
	}

	public int indexOf(FileInfo item) {
		return getItemSpan(item);
	}

	/**
	 * filterPath must be set first, because getTopDirName reads it.
	 */
	public final void setFilterPath(String filterPath1) {
		filterPath = filterPath1;
		currentDirName = getTopDirName();
	}

	@Override
	public final l_2.w_2 a(ViewGroup parent) {
		// Each new cell receives the gridConfig, filterFlags and divider in force at creation;
		// bindView keeps its size and zoom in step later.
		return new ItemHolder(new ListItemView(parent.getContext(), gridConfig, filterFlags, dividerDrawable));
	}

	/**
	 * With currentDir /a, a filterPath of /a/b/c or /a/b both give b, while a null filterPath or
	 * one outside /a/ gives null. With currentDir / the prefix becomes //, which a filterPath such
	 * as /b does not start with.
	 */
	private String getTopDirName() {
		String path = filterPath;
		String cur = currentDir;
		String pathStart = cur + "/";
		if (path != null && path.startsWith(pathStart)) {
			String subItemName = path.substring(pathStart.length());
			int folderPos = subItemName.indexOf('/');
			if (folderPos > 0) {
				subItemName = subItemName.substring(0, folderPos);
			}
			return subItemName;
		}
		return null;
	}

	/**
	 * Spans run from readBuffer to readBuffer plus writeBuffer, clipped to the text length, so
	 * report.txt with 2 and 4 marks port. A start outside the text makes setSpan throw; the error
	 * is logged and the text is returned as it is.
	 */
	private CharSequence highlightText(final CharSequence name, final int readBuffer, final int writeBuffer) {
		final SpannableString ss = new SpannableString(name);
		try {
			int end = Math.min(writeBuffer + readBuffer, ss.length());
			ss.setSpan(new Spans.BackgroundSpan(highlightColor, SizeUtils.size3), readBuffer, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(textInverseColor), readBuffer, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Throwable t) {
			DebugLog.logErrorTag("GridBase", PathUtils.describeError(t));
		}
		return ss;
	}

	static String formatSize(long size) {
		// this marker size is shown as blank
		if (size == 10737418241L)
			return "";
		return SizeUtils.formatSize(size);
	}

	public void onOptionsChanged(SortPrefs.SortOptions mode) {
	}

	/**
	 * Read only when highlightText runs after construction, so its place after that method does
	 * not matter.
	 */
	private final int textInverseColor = Theme.getColorOrBlack("TEXT_GRID_PRIMARY_INVERSE");

	/**
	 * a() also reads itemWidth, so a new mode can change the view type of cells as well as the
	 * layout.
	 */
	public final void onOptionsChanged(ViewPrefs.ViewMode mode) {
		gridConfig = mode;
		layoutManager.a(mode.itemWidth);
	}

	/**
	 * The detailed count spans several lines only in view mode 8 when itemHeight is more than 1.5
	 * times minListWidth.
	 */
	final String formatLabel(FileInfo item, int viewMode) {
		boolean multiLine = viewMode == 8 && gridConfig.itemHeight > SizeUtils.minListWidth * 1.5f;
		return ResourceHelper.formatItemCountDetailed(item.dimensions, multiLine);
	}

	public Point findPosition(String path, int index) {
		return null;
	}

	public FileInfo getItem(int position) {
		return null;
	}

	@Override
	public final String getSectionName(int pos) {
		if (sectionTitles == null || sectionHeaders.size() <= 0)
			return null;
		String section = null;
		for (int i = 0; i < sectionHeaders.size(); i++) {
			final int key = sectionHeaders.keyAt(i);
			if (key == pos) {
				section = sectionHeaders.get(key);
				break;
			} else if (key > pos) {
				// Walking the keys in order reaches here for i == 0 only when no header sits at
				// position 0, and then pos has no section yet.
				section = i > 0 ? sectionHeaders.valueAt(i - 1) : null;
				break;
			}
			if (i >= sectionHeaders.size() - 1) {
				section = sectionHeaders.valueAt(i);
				break;
			}
		}
		return section;
	}

	/**
	 * Marks the cell dirty and releases the icon loader entry keyed by the view's date.
	 */
	@Override
	public final void a(l_2.w_2 holder) {
		ItemHolder itemHolder = (ItemHolder) holder;
		((ListItemView) itemHolder.a).dirty = true;
		AppImpl.iconProvider.loader.releaseEntry(((ListItemView) itemHolder.a).date);
	}

	@Override
	public final void a(l_2.w_2 holder, int position) {
		bindView(holder, position);
	}

	/**
	 * Hover, right edge, cell size and row index are set on every call. Name, info and subtitle
	 * are rebuilt only when the item is flagged visible, forceRedraw is set, or the cell last
	 * showed an item with another unique id; otherwise the item may only be queued for scanning.
	 * Text is laid out last, and the cell is animated when animations are on.
	 */
	public void bindView(l_2.w_2 holder, final int position) {

		final ListItemView view = (ListItemView) holder.a;
		view.hovered = position == highlightIndex;
		// itemHeight serves as the cell width here; when it changes, the cached text layouts and
		// icon size are dropped so they are rebuilt for the new size.
		int itemWidth = gridConfig.itemHeight;
		// hasRightEdge is true only when getNextPosition(position) equals layoutManager.b.
		view.hasRightEdge = layoutManager.b - getNextPosition(position) == 0;
		if (view.cellWidth != itemWidth) {
			view.cellWidth = itemWidth;
			view.nameLayout = null;
			view.infoLayout = null;
			view.iconSizeCache = -1;
			view.updateCellHeight();
		} else if (view.cellHeight == 0) {
			view.updateCellHeight();
		}
		view.rowIndex = position;
		currentItem = getItem(position);
		// A null item is logged and the cell keeps its old content, with only its size and row
		// updated.
		if (currentItem == null) {
			DebugLog.logErrorTag("GridBase", "File null!!!!");
			return;
		}
		final String infoSummary;
		final ListItemView holderView = view;
		final FileInfo item = currentItem;
		boolean newSelection = selected.contains(currentItem);
		if (item == null)
			return;
		// The check state is touched only when it differs from selection membership.
		if (holderView.isChecked() && !newSelection || !holderView.isChecked() && newSelection) {
			holderView.setChecked(newSelection);
			holderView.setSelected(newSelection);
		}
		// The visited mark goes only on an unselected item that is remote or of type 262144 and
		// whose name equals currentDirName, and only while the setting is on.
		holderView.setCachedDir(AppImpl.settings.getHighlightVisited() && !newSelection && currentDirName != null && (item.remote || item.type == 262144)
				&& currentDirName.equals(item.getName()));
		// holderView.size holds the unique id of the item last bound to this cell, so a recycled
		// cell showing another item always takes this branch.
		if (item.visible || forceRedraw || item.getUniqueId() != holderView.size) {
			// Clearing visible means later binds of the same item skip this branch until
			// notifyItemRefreshed or a new id triggers it.
			item.visible = false;
			holderView.circleIcons = item.remote;
			holderView.size = item.getUniqueId();
			holderView.expanded = item.getName().endsWith(".encfs") || item.getName().endsWith(".encdroid");
			holderView.pinned = item.executable;
			holderView.locked = item.isPinned();
			holderView.starred = item.isFavorite();
			if (holderView.zoomLevel != gridConfig.itemPadding) {
				holderView.setZoom(gridConfig.itemPadding);
			}
			if (holderView.item.isColumnLayout()) {
				// A remote item still missing its dimensions, or an unscanned remote symlink, gets
				// an empty subtitle until onItemLoaded calls bindSummary.
				if (item.remote && holderView.item.isPreviewAllowed() && item.dimensions == null
						|| item.remote && item.symlink && !item.scanned) {
					holderView.setSubtitle("", false);
				} else {
					bindSummary(holderView, item, false);
				}
			}
			if (holderView.item.isNotExtraLarge()) {
				CharSequence name;
				// CursorItemList instances never get a highlight; they show the display path or
				// the name, depending on the extension setting.
				if (this instanceof CursorItemList) {
					if (!AppImpl.settings.getFileExtension()) {
						name = item.getDisplayPath();
					} else {
						name = item.getName();
					}
				} else if (!(TextUtils.isEmpty(getLabel()) || item.readBufferSize < 0)
						|| (item.sortOrder != null && item.readBufferSize >= 0)) {
					// Reached when readBufferSize is 0 or more and either a label is stored for
					// currentDir or sortOrder is set.
					name = highlightText(item.getName(), item.readBufferSize, item.writeBufferSize);
				} else if (!AppImpl.settings.getFileExtension()) {
					name = item.getDisplayPath();
				} else {
					name = item.getName();
				}
				holderView.setName(name);
			}
			// Remote items in preview cells show an ellipsis until the scanner supplies
			// dimensions, and then show the formatted count.
			if (item.remote && holderView.item.isPreviewAllowed()) {
				if (item.dimensions == null) {
					infoSummary = "\u2026";
				} else {
					infoSummary = formatLabel(item, holderView.item.viewMode);
				}
				holderView.info = infoSummary;
			} else if (gridConfig.viewMode == 64 && item.getShareName().length() > 0) {
				holderView.info = item.getShareName();
			} else {
				// The cell's own view mode picks the label: in mode 8, cells with itemHeight above
				// 1.5 times minListWidth get the second getLabel form and shorter ones the first;
				// modes 2, 16, 32 and 128 show nothing; mode 4 puts the user icon first while busy
				// reads true. The last getLabel argument is true when sortMode is 8.
				switch (holderView.item.viewMode) {
				case 8:
					if (gridConfig.itemHeight > SizeUtils.minListWidth * 1.5f) {
						infoSummary = item.getLabel(false, true, getSortMode().sortMode == 8);
					} else {
						infoSummary = item.getLabel(true, false, getSortMode().sortMode == 8);
					}
					break;
				case 2:
				case 16:
				case 32:
				case 128:
					infoSummary = "";
					break;
				case 4:
					String favSign = "";
					if (item.busy != null && item.busy.get()) {
						favSign = ResourceHelper.getUserIcon() + " ";
					}
					infoSummary = favSign + item.getLabel(false, true, getSortMode().sortMode == 8);
					break;
				default:
					infoSummary = item.getLabel(true, false, getSortMode().sortMode == 8);
					break;
				}
				holderView.info = infoSummary;
				// With the folder-size setting on, remote items in grid view mode 4 or 8 with a
				// positive cacheTime and known dimensions get the size and the sum of dimensions.x
				// and dimensions.y appended, so x 10 and y 5 append 15.
				if (item.remote && AppImpl.settings.getFolderSize()
						&& (gridConfig.viewMode == 4 || gridConfig.viewMode == 8) && item.cacheTime > 0
						&& item.dimensions != null) {
					holderView.info = holderView.info + " | " + formatSize(item.cacheTime) + " | "
							+ (item.dimensions.x + item.dimensions.y);
				}
			}
			// Remote items are queued unless the directory is mixed-content, except in the special
			// directory or when filterFlags is 4194304 or a media category.
			if (item.remote && (!dirty || isSpecialDir || (filterFlags >= 0 && (filterFlags == 4194304 || MediaStoreHelper.isMediaCategory(filterFlags))))) {
				decorateItem(item, holderView);
			}
			// The icon is refreshed only when bindIcon reports that it bound one.
			if (AppImpl.iconProvider.bindIcon(holderView, item))
				holderView.refreshIcon(!AppUtils.isMainThread());
		} else {
			// Unchanged items are still offered to decorateItem, which queues only those still
			// missing data.
			decorateItem(item, holderView);
		}
		// A layout failure is logged, and the animation step below still runs.
		try {
			holderView.layoutText();
			holderView.updateLayoutParams();
		} catch (Throwable t) {
			DebugLog.logErrorException("GridBase", t);
		}
		if (AppImpl.settings.getAnimations()) {
			animState.animateItem(holder.a, position);
		}
	}

	/**
	 * Queues a remote, unencrypted item when its preview cell still lacks dimensions or when it is
	 * an unscanned symlink; the scanner answers through itemHandler.
	 */
	private static void decorateItem(FileInfo item, ListItemView holder) {
		if (item.remote && !item.encrypted && (holder.item.isPreviewAllowed() && item.dimensions == null || (!item.scanned && item.symlink))) {
			AppImpl.folderScanner.enqueue(item, holder);
		}
	}

	/**
	 * A non-remote item shows extraSize, after its share name in view mode 4; a remote non-symlink
	 * shows the directory sign; a remote symlink in a preview cell shows cacheTime; otherwise
	 * extraSize appears as a long number in parentheses, again after the share name in mode 4.
	 */
	static void bindSummary(ListItemView holder, FileInfo item, final boolean flag) {
		String summary = "";
		if (!item.remote) {
			int showShareName = holder.item.viewMode == 4 && item.getShareName().length() > 0 ? 1 : 0;
			summary = (showShareName != 0 ? item.getShareName() + "  " : "") + formatSize(item.extraSize);
		} else if (!item.symlink) {
			summary = ResourceHelper.getDirSign();
		} else if (holder.item.isPreviewAllowed()) {
			summary = formatSize(item.cacheTime);
		} else {
			int showShareName = holder.item.viewMode == 4 && item.getShareName().length() > 0 ? 1 : 0;
			summary = (showShareName != 0 ? item.getShareName() + "  " : "") + "(" + ResourceHelper.formatNumberLong(item.extraSize) + ")";
		}
		holder.setSubtitle(summary, flag);
	}

	public List<FileInfo> getItems() {
		return null;
	}

	/**
	 * Gives the extra span cells for position. Without grouping the result is (position + 1)
	 * modulo itemWidth, and 0 when itemWidth is 0. With grouping, only the position just before a
	 * header other than the first gets filler up to a multiple of layoutManager.b: with headers at
	 * 0 and 5 and layoutManager.b of 3, position 4 has 5 % 3 = 2, so it gets 1 extra cell and a
	 * span of 2.
	 */
	final int getNextPosition(int position) {
		if (gridConfig.itemWidth == 0)
			return 0;
		int mod;
		if (!getSortMode().groupParents) {
			mod = (position + 1) % gridConfig.itemWidth;
		} else {
			int idx = sectionHeaders.indexOfKey(position + 1);
			if (idx > 0) {
				int headerPos = sectionHeaders.keyAt(idx - 1);
				if (headerPos < 0) {
					mod = 0;
				} else
					mod = (((position + 1) - headerPos) % layoutManager.b) > 0 ? layoutManager.b
							- (((position + 1) - headerPos) % layoutManager.b) : 0;
			} else {
				mod = 0;
			}
		}
		return mod;
	}

	public final String getCurrentDir() {
		return currentDir;
	}

	public SortPrefs.SortOptions getSortMode() {
		return null;
	}

	/**
	 * Looks up currentDir through the storage on each call; the currentItem field, which bindView
	 * sets, is not used here.
	 */
	public final FileInfo getCurrentItem() {
		return FileInfo.fromPath(storage, currentDir, true);
	}

	/**
	 * pathChanged is computed before the assignment so that it compares the old directory with the
	 * new one, and refreshAll uses it to decide whether the selection is cleared.
	 */
	public void setCurrentDir(String dir) {
		pageView.selectionIndex = 0;
		pathChanged = !currentDir.equals(dir);
		path = currentPath = currentDir = dir;
		dirty = MediaStoreHelper.isMixContentUri(currentDir);
		isSpecialDir = currentDir.equals(MediaStoreHelper.categoryUriString(8388608));
		currentDirName = getTopDirName();
		needsReload = true;
	}

	public void onItemBound(FileInfo item) {
	}

	/**
	 * Sorts the items and rebuilds the sections; the lists override it.
	 */
	public void onRefresh() {
	}

	/**
	 * The lists drop their items first; then the sections and animation state are cleared, and
	 * the selection too when clearObjects is set.
	 */
	public void reset(boolean clearObjects) {
		onRefresh(clearObjects);
	}

	/**
	 * Calls b() on each holder's toState and fromState before emptying the map, and sets
	 * filterFlags to -1, so a() uses 8192 until filterFlags is set again. The selection is cleared
	 * only when asked, and refreshListener runs last.
	 */
	public void onRefresh(boolean resetSelection) {
		sectionHeaders.clear();
		sectionTitles = null;
		animState.lastPosition = -1;
		animState.isVisible = false;
		for (final ItemAnimator.AnimationHolder h : animState.holders.values()) {
			h.toState.b();
			h.fromState.b();
		}
		animState.holders.clear();
		filterFlags = -1;
		if (resetSelection)
			clearSelection();
		if (refreshListener != null)
			refreshListener.onRefresh();
	}

	/**
	 * Only sets the flag; on resume, only a suspended grid clears its selection and calls a_5.a().
	 */
	public final void suspend() {
		if (!suspended) {
			suspended = true;
		}
	}

	public final void resume() {
		if (suspended) {
			suspended = false;
			clearSelection();
			a_5.a();
		}
	}

	/**
	 * true removes the item from the selection and false adds it; the counts change only when the
	 * set really changed, so repeating a call has no effect.
	 */
	public final void setSelected(boolean selected, FileInfo item) {
		if (selected) {
			if (!this.selected.remove(item))
				return;
		} else {
			if (!this.selected.add(item))
				return;
		}
		updateSelectionSize(selected, item);
	}

	/**
	 * Takes the flag of setSelected: false counts the item in and true counts it out, remote items
	 * through scrollPosition.y and cacheTime, the others through scrollPosition.x and extraSize.
	 */
	private void updateSelectionSize(boolean selected, FileInfo item) {
		if (item.remote) {
			if (!selected) {
				scrollPosition.y++;
				totalSize += item.cacheTime;
			} else {
				scrollPosition.y--;
				totalSize -= item.cacheTime;
			}
		} else if (!selected) {
			scrollPosition.x++;
			totalSize += item.extraSize;
		} else {
			scrollPosition.x--;
			totalSize -= item.extraSize;
		}
	}

	/**
	 * Removes through the iterator so the set can shrink during the walk, and subtracts each
	 * dropped item from the counts; with no items at all, the whole selection is cleared.
	 */
	public final void refreshSelection() {
		List<FileInfo> overallList = getItems();
		if (overallList == null || overallList.size() == 0) {
			clearSelection();
			return;
		}
		Iterator<FileInfo> selectedIt = selected.iterator();
		while (selectedIt.hasNext()) {
			FileInfo selectedItem = selectedIt.next();
			if (!overallList.contains(selectedItem)) {
				selectedIt.remove();
				updateSelectionSize(true, selectedItem);
			}
		}
	}

	/**
	 * Returns a copy in the set's insertion order.
	 */
	public final List<FileInfo> getSelectedItems() {
		return new ArrayList<FileInfo>(selected);
	}

	public final int getSelectedCount() {
		return selected.size();
	}

	/**
	 * Removes every listed item from the selection; getItems must return a list here.
	 */
	public final void deselectAll() {
		for (FileInfo item : getItems()) {
			setSelected(true, item);
		}
		a_5.a();
	}

	/**
	 * Passing the membership as the flag removes selected items and adds all the others.
	 */
	public final void invertSelection() {
		for (FileInfo item : getItems()) {
			setSelected(selected.contains(item), item);
		}
		a_5.a();
	}

	/**
	 * Index 0 is added, index 1 removed, index 2 added, and so on.
	 */
	public final void selectEveryOther() {
		int i = 0;
		for (FileInfo item : getItems()) {
			setSelected(i++ % 2 != 0, item);
		}
		a_5.a();
	}

	/**
	 * Adds every item from the first selected one up to the last, or up to the end when only one
	 * item is selected: with items 0 to 9 and 2 and 7 selected, 2 to 7 end up selected. Lists of
	 * two or fewer items are left alone.
	 */
	public final void selectAllExceptCurrent() {
		if (b() <= 2)
			return;
		int limit = selected.size();
		boolean skip = false;
		for (FileInfo item : getItems()) {
			if (selected.contains(item)) {
				if (skip && limit == 1)
					break;
				skip = true;
				limit--;
			}
			if (!skip)
				continue;
			setSelected(false, item);
		}
		a_5.a();
	}

	/**
	 * remote comes from the first selected item. Items with that remote value are added when their
	 * extension appears among the selection and removed otherwise; with nothing selected, every
	 * non-remote item is removed.
	 */
	public final void selectSimilar() {
		Set<String> selectedExt = new HashSet<String>();
		boolean remote = false;
		for (FileInfo item : selected) {
			remote = selected.iterator().next().remote;
			selectedExt.add(item.extension);
		}
		for (FileInfo currentItem : getItems()) {
			if (remote == currentItem.remote) {
				setSelected(!selectedExt.contains(currentItem.extension), currentItem);
			}
		}
		a_5.a();
	}

	/**
	 * Remote items are removed and all others added.
	 */
	public final void selectByType() {
		for (FileInfo currentItem : getItems()) {
			setSelected(currentItem.remote, currentItem);
		}
		a_5.a();
	}

	/**
	 * Each selected item is removed and the item before it added, so with 3 and 4 selected the
	 * result is 2 and 3; a selected first item is only removed.
	 */
	public final void selectLastOfRun() {
		FileInfo previous = null;
		for (FileInfo item : getItems()) {
			if (selected.contains(item)) {
				setSelected(true, item);
				if (previous != null)
					setSelected(false, previous);
			}
			previous = item;
		}
		a_5.a();
	}

	/**
	 * The first item of each selected run is removed and the item after the run is added, so with
	 * 2 and 3 selected the result is 3 and 4.
	 */
	public final void selectBlock() {
		boolean run = false;
		for (FileInfo item : getItems()) {
			boolean itemSelected = selected.contains(item);
			if (run) {
				if (!itemSelected)
					setSelected(false, item);
			} else if (itemSelected) {
				setSelected(true, item);
			}
			run = itemSelected;
		}
		a_5.a();
	}

	public final void clearAndRefresh() {
		clearSelection();
		a_5.a();
	}

	public final void clearSelection() {
		selected.clear();
		totalSize = 0;
		scrollPosition.x = scrollPosition.y = 0;
	}

	public final String getLabel() {
		return labelCache.get(currentDir);
	}

	public final void clearLabels() {
		labelCache.clear();
	}

	/**
	 * A null or empty label removes the entry for currentDir instead of storing it.
	 */
	final void setLabel(String label) {
		if (TextUtils.isEmpty(label)) {
			labelCache.remove(currentDir);
		} else {
			labelCache.put(currentDir, label);
		}
	}

	public Point getOffset() {
		return null;
	}

	/**
	 * The selection is cleared only when the last setCurrentDir changed the directory.
	 */
	public final void refreshAll() {
		onRefresh(pathChanged);
		a_5.a();
	}

	/**
	 * Section keys follow sortMode: formatShortDate of item.size for 4 and 5, the size unit for 2
	 * and 3, the batch date for 8, the extension or directory sign for 6 and 7, and otherwise the
	 * name's first letter. A header starts where the key changes, ignoring case, or where the
	 * remote flag flips within one key; apple, Avocado and banana give A at 0 and B at 2.
	 */
	final void buildSections() {
		sectionHeaders.clear();
		sectionTitles = null;
		if (!getSortMode().groupParents)
			return;
		String firstChar = "";
		String section;
		boolean p = false;
		int i = 0;
		for (FileInfo item : getItems()) {
			switch (getSortMode().sortMode) {
			case 4:
			case 5:
				section = ResourceHelper.formatShortDate(item.size);
				break;
			case 2:
			case 3:
				section = SizeUtils.getSizeUnit(item.extraSize);
				break;
			case 8:
				section = ResourceHelper.formatShortDate(item.fri.batchTime);
				break;
			case 6:
			case 7:
				if (item.remote) {
					section = ResourceHelper.getDirSign();
				} else {
					section = item.extension.toUpperCase(ResourceHelper.currentLocale);
				}
				break;
			default:
				section = item.getName().substring(0, 1).toUpperCase(ResourceHelper.currentLocale);
			}
			if (!section.equalsIgnoreCase(firstChar)) {
				firstChar = section;
				p = item.remote;
				sectionHeaders.put(i, section);
			} else if (p != item.remote) {
				p = item.remote;
				sectionHeaders.put(i, section);
			}
			i++;
		}
		// Titles follow the ascending key order, so title i belongs to the i-th section.
		sectionTitles = new String[sectionHeaders.size()];
		for (i = 0; i < sectionTitles.length; i++) {
			sectionTitles[i] = sectionHeaders.valueAt(i);
		}
	}

	public void reload() {
	}

	/**
	 * Forwards clicks, long clicks and key releases on its cell to the grid's listeners, with
	 * position e().
	 */
	final class ItemHolder extends l_2.w_2 implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {

		private int lastAction;

		ItemHolder(ListItemView listItem) {
			super(listItem);
			a.setOnClickListener(this);
			a.setOnLongClickListener(this);
			a.setOnKeyListener(this);
		}

		@Override
		public void onClick(View v) {
			// A click counts only while MiPager.touchCount is exactly 1.
			if (MiPager.touchCount != 1 || clickListener == null)
				return;
			clickListener.onItemClick((ListItemView) a, e());
		}

		@Override
		public boolean onLongClick(View v) {
			if (longClickListener == null)
				return false;
			return longClickListener.onItemLongClick(e());
		}

		/**
		 * Acts only on a key release with a click listener set, and stores the bottom-right corner
		 * of the hit rect, or the top-left for space, as the last touch point, even when the key
		 * is then ignored. Enter clicks only when the previous event on this cell was not a press,
		 * and lastAction is updated for every event in finally.
		 */
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			try {
				int action = event.getAction();
				if (clickListener == null || action != KeyEvent.ACTION_UP)
					return false;
				Rect r = new Rect();
				v.getHitRect(r);
				pageView.lastTouchX = r.right - 1;
				pageView.lastTouchY = r.bottom - 1;
				if (keyCode == KeyEvent.KEYCODE_SPACE) {
					pageView.lastTouchX = r.left + 1;
					pageView.lastTouchY = r.top + 1;
					clickListener.onItemClick((ListItemView) a, e());
				} else if (lastAction != KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
					clickListener.onItemClick((ListItemView) a, e());
				} else {
					return false;
				}
				return true;
			} finally {
				lastAction = event.getAction();
			}
		}
	}
}
