/*
 * Handles a tap in the bookmarks combo: reads the path from slot 0 of the tapped item, empties the
 * browser's list and loads that path.
 */
package com.fenbemex.dialog;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

final class BookmarkClickListener implements AdapterView.OnItemClickListener {
    private final BrowseDialog browser;
    /**
     * This is the same list the combo was built from, so a position maps straight to its bookmark.
     */
    private final List items;

    BookmarkClickListener(final BrowseDialog browser, final List items) {
        this.browser = browser;
        this.items = items;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        String path = (String) ((ListItem) items.get(position)).getData(0);
        browser.clearItems();
        browser.navigateTo(path);
    }
}
