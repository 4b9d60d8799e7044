/*
 * Builds the cursor for filtering a media listing. It parses the grid's current directory as a
 * URI, looks up that directory's sort options and its media category, and passes these, together
 * with the filter text and the search mode, to the browser's search provider.
 */
package com.fenbemex.activities;

import android.database.Cursor;
import android.net.Uri;
import android.widget.FilterQueryProvider;

import app.util.CommonUtils;
import app.util.SortPrefs;
import app.util.UriUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.dialog.SearchDialog;
import com.fenbemex.resources.MediaStoreHelper;

final class BrowseFilterQueryProvider implements FilterQueryProvider {
	private final BrowseActivity activity;
	private final GridBase grid;

	BrowseFilterQueryProvider(BrowseActivity activity, GridBase grid) {
		this.activity = activity;
		this.grid = grid;
	}

	@Override
	public final Cursor runQuery(CharSequence currentDir) {

		BrowseActivity activity = this.activity;
		GridBase grid = this.grid;

		final Uri uri = UriUtils.parse(grid.currentDir);
		final SortPrefs.SortOptions sortOptions = (SortPrefs.SortOptions) AppImpl.viewSettings
				.get(grid.currentDir, 2);
		final int category = MediaStoreHelper.categoryOfUri(uri);

		return activity.browser.searchProvider.queryMedia(category, sortOptions, currentDir != null ? currentDir.toString() : null, SearchDialog.getSearchMode(), uri.getQueryParameter("text"), CommonUtils.parseInt(uri.getQueryParameter("max")));
	}
}
