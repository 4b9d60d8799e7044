/*
 * Handles a click in a list dialog by mapping the clicked item to one of MediaStoreHelper's
 * extension sets, applying that set as the browse filter, and then calling the stored predicate.
 */
package com.fenbemex.resources;

import android.view.View;

import app.util.SettingKeys;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

import java.util.List;
import java.util.Set;

public final class RenameActionItemListener extends ListDialog.ItemListener {
	final List items;
	final BrowseActivity activity;
	final SettingKeys.ArgsPredicate predicate;

	public RenameActionItemListener(List items, BrowseActivity activity, SettingKeys.ArgsPredicate predicate) {
		this.items = items;
		this.activity = activity;
		this.predicate = predicate;
	}

	@Override
	public final void onItemClicked(View v, int position) {
		Set<String> extensions;
		// The switch keys on the item's id field, not its position: ids 0 to 5 pick documents,
		// images, audio, video, archives and APKs, and any other id applies no filter.
		switch (((ListItem) this.items.get(position)).id) {
			case 0:
				extensions = MediaStoreHelper.documentExtensions;
				BrowseActivity.applyExtensionFilter(extensions);
				break;
			case 1:
				extensions = MediaStoreHelper.imageExtensions;
				BrowseActivity.applyExtensionFilter(extensions);
				break;
			case 2:
				extensions = MediaStoreHelper.audioExtensions;
				BrowseActivity.applyExtensionFilter(extensions);
				break;
			case 3:
				extensions = MediaStoreHelper.videoExtensions;
				BrowseActivity.applyExtensionFilter(extensions);
				break;
			case 4:
				extensions = MediaStoreHelper.archiveExtensions;
				BrowseActivity.applyExtensionFilter(extensions);
				break;
			case 5:
				extensions = MediaStoreHelper.apkExtensions;
				BrowseActivity.applyExtensionFilter(extensions);
				break;
			default:
				break;
		}
		// Runs for every id, including those the switch ignores.
		this.predicate.accept();
	}
}
