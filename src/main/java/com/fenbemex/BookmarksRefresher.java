package com.fenbemex;

import com.fenbemex.resources.UriDatabase;

/**
 * Lists the drawer's entries again when a stored one (type 14: a bookmark, a section, a saved
 * server) is removed, added or renamed, as the drawer's remove and edit buttons do.
 */
final class BookmarksRefresher implements UriDatabase.UriListener {
	private final NavigationHub hub;

	BookmarksRefresher(NavigationHub hub) {
		this.hub = hub;
	}

	@Override
	public void onUriAdded(String uri, int parentId) {
		// An added entry also changes the range, which reloads the list once.
	}

	@Override
	public void onUriRemoved(String uri, int parentId) {
		onRangeChanged(parentId, 0);
	}

	@Override
	public void onRangeChanged(int parentId, int count) {
		if (parentId == 14) {
			hub.activity.runOnUiThread(() -> hub.reloadBookmarks(hub.bookmarkList));
		}
	}
}
