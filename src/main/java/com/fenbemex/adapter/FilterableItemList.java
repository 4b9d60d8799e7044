/*
 * Keeps FileInfo items in two lists: allItems holds everything added, and visibleItems holds the
 * items passing the current filter. Point counters for each list count local items in x and remote
 * items in y. onItemBound appends items, getItemSection replaces an equal item or appends a new
 * one, and removeItem drops from both lists. filter rebuilds visibleItems from allItems, and
 * onRefresh sorts with the shared comparator. The sorting flag makes the insertion calls return
 * unchanged while onRefresh runs.
 */
package com.fenbemex.adapter;

import android.a.d.c.l_2;
import android.graphics.Point;
import android.text.TextUtils;

import app.util.AppUtils;
import app.util.FileItemComparator;
import app.util.SortPrefs.SortOptions;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.scanner.FileScanner;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public final class FilterableItemList extends GridBase {

	private final List<FileInfo> visibleItems;
	private final List<FileInfo> allItems;

	/**
	 * getOffset and filter return these live Point objects, so later count changes show through to
	 * callers.
	 */
	private final Point visibleCounts;
	private final Point allCounts;
	private final FileItemComparator sorter;
	private boolean sorting = false;

	public FilterableItemList(PageGridView pageGridView) {
		super(pageGridView);
		sorter = new FileItemComparator();
		allItems = new ArrayList<FileInfo>();
		allCounts = new Point();
		visibleItems = new ArrayList<FileInfo>();
		visibleCounts = new Point();
	}

	/**
	 * Returns -1 when an equal item existed and was replaced, and 0 when the item was appended to
	 * both lists. With returnIndex false there is no lookup, so an equal item can be appended
	 * twice.
	 */
	private synchronized int insertItem(FileInfo item, boolean returnIndex) {
		if (returnIndex) {
			// The lookup searches visibleItems first; an item hidden by the filter is then looked
			// up in allItems.
			int pos = getItemSpan(item);
			// if item exists, update its reference
			if (pos >= 0) {
				FileInfo old = visibleItems.set(pos, item);
				int idx;
				// Equal sizes mean nothing is filtered out and both lists share indexes; otherwise
				// the replaced item is found in allItems by equality.
				if (allItems.size() != visibleItems.size()) {
					idx = allItems.indexOf(old);
				} else {
					idx = pos;
				}
				allItems.set(idx, item);
				if (refreshListener != null) {
					refreshListener.refresh();
				}
				return -1;
			}
			// An item hidden by the filter is replaced in allItems only; visibleItems and the
			// counts are left alone.
			int hiddenIdx = allItems.indexOf(item);
			if (hiddenIdx >= 0) {
				allItems.set(hiddenIdx, item);
				return -1;
			}
		}
		// not found, add it

		if (allItems.add(item)) {
			if (item.remote) {
				allCounts.y++;
			} else {
				allCounts.x++;
			}
		}

		if (visibleItems.add(item)) {
			if (item.remote) {
				visibleCounts.y++;
			} else {
				visibleCounts.x++;
			}
			if (refreshListener != null) {
				refreshListener.refresh();
			}
		}
		return 0;
	}

	private synchronized FileInfo getItemAt(int position) {
		if (position >= 0 && position < visibleItems.size()) {
			return visibleItems.get(position);
		} else {
			return null;
		}
	}

	@Override
	public final int getItemSpan(FileInfo fileInfo) {
		return visibleItems.indexOf(fileInfo);

	}

	@Override
	public final synchronized Point filter(String filter, int type) {
		// Nothing is filtered while a reload is pending or the list is empty; an empty Point is
		// returned.
		if (needsReload || allItems.size() <= 0) {
			return new Point();
		}

		final String filter_ = filter != null ? filter.trim() : filter;

		// An empty filter with nothing hidden changes nothing and returns the current counts.
		if (TextUtils.isEmpty(filter_) && visibleCounts.x == allCounts.x && visibleCounts.y == allCounts.y) {
			return visibleCounts;
		}

		setLabel(filter_ == null ? "" : filter_);

		final List<FileInfo> newItems = new ArrayList<FileInfo>();
		// An empty filter restores every item; otherwise both counts restart at zero and each item
		// is tested. For example, with 3 local and 2 remote items, a filter matching 2 local and 1
		// remote item yields (2, 1).
		boolean totalItems = TextUtils.isEmpty(filter_);
		if (totalItems) {
			newItems.addAll(allItems);
			visibleCounts.x = allCounts.x;
			visibleCounts.y = allCounts.y;
		} else {
			visibleCounts.x = 0;
			visibleCounts.y = 0;

			try {
				// A matcher is built only for the regex type. Any exception while building it or
				// matching ends the loop, and the items collected so far are kept.
				final Matcher matcher = (type == R.string.regex) ? AppUtils.createTestMatcher(filter_) : null;
				for (FileInfo f : allItems) {
					// On interruption, an empty Point is returned and visibleItems is not
					// replaced.
					if (Thread.currentThread().isInterrupted()) {
						return new Point(0, 0);
					}
					f.readBufferSize = -1;
					f.writeBufferSize = -1;

					if (FileScanner.matchesQuery(f.getName(), filter_, matcher, type, f)) {
						if (f.remote) {
							visibleCounts.y++;
						} else {
							visibleCounts.x++;
						}
						f.visible = true;
						newItems.add(f);
					}
				}
			} catch (Exception e) {
			}

		}

		int count = 0;
		// Marks the first 11 previously visible items visible, because the loop breaks once count
		// passes 10.
		for (FileInfo f : visibleItems) {
			if (count > 10) {
				break;
			}
			f.visible = true;
			count++;
		}

		visibleItems.clear();
		visibleItems.addAll(newItems);
		if (refreshListener != null) {
			refreshListener.refresh();
		}
		return visibleCounts;
	}

	@Override
	public final void onOptionsChanged(SortOptions options) {
		sorter.sortSettings = options;
	}

	@Override
	public final void bindView(l_2.w_2 row, int position) {
		super.bindView(row, position);
	}

	@Override
	public final void reset(boolean clearObjects) {
		allItems.clear();
		visibleItems.clear();
		allCounts.y = allCounts.x = 0;
		visibleCounts.y = visibleCounts.x = 0;
		super.reset(clearObjects);
	}

	@Override
	public final int getCount() {
		if (gridConfig.itemWidth <= 0) {
			return 0;
		}
		return visibleItems.size();
	}

	@Override
	public final synchronized int removeItem(FileInfo file) {
		if (needsReload) {
			return -1;
		}
		if (allItems.remove(file)) {
			if (file.remote) {
				allCounts.y--;
			} else {
				allCounts.x--;
			}
		}
		int pos = visibleItems.indexOf(file);
		// pos was taken before removal, so it is the item's former index in visibleItems, or -1 if
		// the item was hidden or absent.
		if (visibleItems.remove(file)) {
			if (file.remote) {
				visibleCounts.y--;
			} else {
				visibleCounts.x--;
			}
			if (refreshListener != null) {
				refreshListener.refresh();
			}
		}
		return pos;
	}

	@Override
	public final synchronized void onItemBound(FileInfo file) {
		if (needsReload) {
			return;
		}

		if (sorting) {
			return;
		}

		insertItem(file, false);
	}

	@Override
	public final synchronized int getItemSection(FileInfo file) {
		if (needsReload) {
			return -1;
		}

		if (sorting) {
			return -1;
		}

		// A replaced item reports -1; a new item reports its index in visibleItems, which is the
		// last position.
		if (insertItem(file, true) < 0) {
			return -1;
		} else {
			return visibleItems.indexOf(file);
		}
	}

	@Override
	public final FileInfo getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public final SortOptions getSortMode() {
		return sorter.sortSettings;
	}

	@Override
	public final Point getOffset() {
		return visibleCounts;
	}

	@Override
	public final List<FileInfo> getItems() {
		return visibleItems;
	}

	@Override
	public final synchronized void onRefresh() {
		try {
			sorting = true;
			Collections.sort(allItems, sorter);
			// Equal sizes mean nothing is filtered out, so visibleItems becomes a copy of the
			// sorted allItems; otherwise visibleItems is sorted on its own. The finally block
			// clears sorting even if this throws.
			if (visibleItems.size() == allItems.size()) {
				visibleItems.clear();
				visibleItems.addAll(allItems);
				visibleCounts.x = allCounts.x;
				visibleCounts.y = allCounts.y;
			} else {
				Collections.sort(visibleItems, sorter);
			}
			buildSections();
		} finally {
			sorting = false;
		}
	}

}
