/*
 * Presents the rows of a database Cursor as FileInfo items for a paged grid. swapCursor installs a
 * cursor, moves the content and data-set observers from the old cursor to the new one, closes the
 * old one and rebuilds sections. filter re-queries through filterProvider and swaps in the result.
 * The valid flag, set by swapCursor and by the data-set observer, gates getCount, getItemId and
 * bindView. readItem turns the current row into a FileInfo; getItem, getItems and getItemSpan each
 * move the shared cursor before calling it.
 */
package com.fenbemex.adapter;

import android.a.d.c.l_2;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.widget.FilterQueryProvider;

import app.util.SortPrefs.SortOptions;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.RecycleHelper;
import com.fenbemex.widgets.PageGridView;

import java.util.ArrayList;
import java.util.List;

public final class CursorItemList extends GridBase {
	private Cursor cursor = null;
	/**
	 * Set by swapCursor and the data-set observer; while it is false, getCount reports 0,
	 * getItemId returns 0 and bindView throws.
	 */
	boolean valid = false;
	private int idColumn = -1;

	private DataSetObserver dataObserver;
	private ContentObserver contentObserver;
	private SortOptions sortOptions;
	/**
	 * When true, readItem marks every row as a directory and filter reports its count in y instead
	 * of x.
	 */
	public boolean directoryMode;
	public FilterQueryProvider filterProvider;

	public CursorItemList(PageGridView pageGridView) {
		super(pageGridView);
		contentObserver = new CursorContentObserver();
		this.dataObserver = new CursorDataObserver();
		sortOptions = SortOptions.defaultOptions();
	}

	/**
	 * Reads the row the cursor is on by fixed column index: 0 is the id (used as the name part,
	 * "0" if unreadable), 1 the path, 2 extraSize, 3 size, 4 the type text, and 5 onward apply to
	 * a MatrixCursor. Most reads fall back to a default on failure; columns 4 and 5 are read
	 * without one.
	 */
	private FileInfo readItem(Cursor cc) {
		FileInfo file;
		String path;
		try {
			path = cc.getString(1);
			// An empty path becomes the root "/", and an unreadable column gives "/fake_path".
			if (path.length() == 0) {
				path = "/";
			}
		} catch (Exception e) {
			path = "/fake_path";
		}
		boolean isDir = directoryMode || "dir".equals(cc.getString(4));
		String namePart = "0";
		try {
			namePart = String.valueOf(cc.getLong(0));
		} catch (Exception e) {
		}
		file = FileInfo.create(ArchiveResolver.localFs, path, namePart, isDir);
		try {
			file.extraSize = cc.getLong(2);
		} catch (Exception e) {
			file.extraSize = 0;
		}
		try {
			// The stored value is scaled by 1000, so a column value of 12 becomes a size of 12000.
			file.setSize(cc.getLong(3) * 1000);
		} catch (Exception e) {
			file.setSize(0L);
		}
		if (cc instanceof MatrixCursor) {
			// Column 5 indexes MediaStoreHelper.categoryList(), so an out-of-range value throws
			// here.
			file.type = MediaStoreHelper.categoryList()[cc.getInt(5)];
			// With this filter flag, columns 6 to 9 feed a RecycleHelper.RecycleItem; if any of
			// those reads fails, fri stays null.
			if (filterFlags == 4194304) {
				try {
					file.fri = new RecycleHelper.RecycleItem(file.remote, file.extraSize, file.size, cc.getString(6),
							cc.getString(7), cc.getLong(8), cc.getString(9));
				} catch (Exception e) {
					file.fri = null;
				}
			} else {
				// For these three types, column 6 is the display name, with a time-stamped
				// placeholder on failure; for other types it becomes the description, or "" on
				// failure.
				if (file.type == 2097152 || file.type == 16777216
						|| file.type == 33554432) {
					try {
						file.customName = cc.getString(6);
					} catch (Exception e) {
						file.customName = "not_title_" + System.currentTimeMillis();
					}
				} else {
					try {
						file.setDescription(cc.getString(6));
					} catch (Exception e) {
						file.setDescription("");
					}
				}
			}
		}
		return file;
	}

	@Override
	public final int getItemSpan(FileInfo fileInfo) {
		Cursor cc = cursor;
		// readItem builds a new FileInfo each time, so the identity check only matches if
		// FileInfo.create returns a shared instance. A match returns its row index; no match
		// returns -1.
		int pos = 0;
		if (cc.moveToFirst()) {
			do {
				FileInfo lookup = readItem(cc);
				if (lookup == fileInfo) {
					return pos;
				}
				else {
					pos++;
				}
			} while (cc.moveToNext());
		}
		return -1;
	}

	@Override
	public final long getItemId(int position) {
		// Returns 0 when no valid cursor is installed or the position cannot be reached; otherwise
		// it returns the row's _id value.
		if (valid && cursor != null && cursor.moveToPosition(position)) {
			return cursor.getLong(idColumn);
		}
		return 0;
	}

	@Override
	public final synchronized Point filter(String filter, int type) {
		if (needsReload) {
			return new Point();
		}
		final String filter_ = filter != null ? filter.trim() : filter;
		setLabel(filter_ == null ? "" : filter_);
		// Without a provider, the current cursor is passed back in; that swaps nothing but still
		// triggers the refresh listener.
		if (filterProvider != null) {
			swapCursor(filterProvider.runQuery(filter_));
		} else {
			swapCursor(cursor);
		}
		a_5.a();
		// The row count goes in y in directory mode and in x otherwise, so 7 rows outside
		// directory mode give (7, 0).
		return directoryMode ? new Point(0, getCount()) : new Point(getCount(), 0);
	}

	@Override
	public final void onOptionsChanged(SortOptions options) {
		sortOptions = options;
	}

	@Override
	public final void bindView(l_2.w_2 row, int position) {
		// Binding needs a valid cursor that can reach the position; if either check fails, it
		// throws IllegalStateException instead of binding.
		if (!valid) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		if (!(cursor.moveToPosition(position))) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		int cursorPosition = cursor.getPosition();
		super.bindView(row, cursorPosition);
	}

	public final void swapCursor(Cursor newCursor) {
		// Installing the same cursor again skips the swap but still notifies the refresh listener
		// at the end.
		if (newCursor != cursor) {
			Cursor oldCursor = cursor;
			if (oldCursor != null) {
				if (contentObserver != null) {
					oldCursor.unregisterContentObserver(contentObserver);
				}
				if (dataObserver != null) {
					oldCursor.unregisterDataSetObserver(dataObserver);
				}
			}
			cursor = newCursor;
			if (newCursor != null) {
				if (contentObserver != null) {
					newCursor.registerContentObserver(contentObserver);
				}
				if (dataObserver != null) {
					newCursor.registerDataSetObserver(dataObserver);
				}
				// getColumnIndexOrThrow throws IllegalArgumentException when the new cursor has no
				// _id column, and valid is then never set.
				idColumn = newCursor.getColumnIndexOrThrow("_id");
				valid = true;
				buildSections();
			} else {
				idColumn = -1;
				valid = false;
			}
			// The old cursor is closed last, after its observers were removed and the new cursor
			// was installed.
			if (oldCursor != null) {
				oldCursor.close();
			}
		}
		if (refreshListener != null) {
			refreshListener.refresh();
		}
	}

	@Override
	public final void setCurrentDir(String dir) {
		super.setCurrentDir(dir);
		// Changing directory can switch directoryMode, which changes how readItem classifies every
		// row.
		directoryMode = currentDir.startsWith(MediaStoreHelper.categoryUriString(8388608));
	}

	@Override
	public final void reset(boolean clearObjects) {
		swapCursor(null);
		super.reset(clearObjects);
	}

	@Override
	public final int getCount() {
		// No items are reported until the grid has a positive item width.
		if (gridConfig.itemWidth <= 0) {
			return 0;
		}

		if (valid && cursor != null) {
			return cursor.getCount();
		} else {
			return 0;
		}
	}

	@Override
	public final FileInfo getItem(int position) {
		Cursor cc;
		// If moveToPosition fails, or the cursor has no rows, the result is null.
		if (cursor.moveToPosition(position)) {
			cc = cursor;
		} else {
			cc = null;
		}
		if (cc != null) {
			if (cc.getCount() > 0) {
				return readItem(cc);
			}
		}
		return null;
	}

	@Override
	public final SortOptions getSortMode() {
		return sortOptions;
	}

	@Override
	public final Point getOffset() {
		return new Point(getCount(), 0);
	}

	@Override
	public final List<FileInfo> getItems() {
		List<FileInfo> list = new ArrayList<FileInfo>();
		Cursor cc = cursor;
		if (cc != null && cc.moveToFirst()) {
			do {
				list.add(readItem(cc));
			} while (cc.moveToNext());
		}
		return list;
	}

	@Override
	public final void onRefresh() {
	}

	/**
	 * Runs on AppImpl's handler. onChange is empty, so a content change triggers no reload here.
	 */
	final class CursorContentObserver extends ContentObserver {

		CursorContentObserver() {
			super(AppImpl.getHandler());
		}

		@Override
		public final boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public final void onChange(boolean selfChange) {
		}
	}

	/**
	 * A data-set change marks the list valid again; an invalidation makes getCount return 0 and
	 * bindView throw until the next change or swap.
	 */
	final class CursorDataObserver extends DataSetObserver {
		@Override
		public final void onChanged() {
			valid = true;
			CursorItemList.this.a_5.a();
		}

		@Override
		public final void onInvalidated() {
			valid = false;
		}
	}

}
