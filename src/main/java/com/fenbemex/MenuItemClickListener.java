/*
 * Item-click handler for the bookmark menu. The clicked entry's id selects one action: add
 * storage, create a section, export settings, remove all bookmarks, or restore the defaults. The
 * bookmark list is reloaded after every click, including ids that match no case.
 */
package com.fenbemex;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.activities.PreferenceActivity;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.test.R;
import com.fenbemex.resources.ResourceHelper;

import app.util.UriUtils;

import java.util.List;

final class MenuItemClickListener implements AdapterView.OnItemClickListener {
    private final NavigationHub owner;
    private final List menuItems;

    MenuItemClickListener(NavigationHub owner, List menuItems) {
        this.owner = owner;
        this.menuItems = menuItems;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        NavigationHub owner = this.owner;
        switch (((ListItem) this.menuItems.get(position)).id) {
            case R.id.menu_add_storage:
                // The drawer is toggled only when one exists and the screen does not allow a fixed
                // drawer.
                if (owner.drawer != null && !AppImpl.screen.isFixedDrawerAllowed()) {
                    owner.drawer.animateToggle(true, false);
                }

                // ResetTask runs after a 280 ms delay through the current grid's UI handler rather
                // than at once.
                owner.activity.getCurrentGrid().uiHandler.postDelayed(new ResetTask(owner), 280L);
                break;
            case R.id.menu_create_section:
                // Builds a new section record with type 14, a placeholder-id URI, the localized
                // title as its name and a folder kind label, and then inserts it.
                UriRecord record = new UriRecord();
                record.typeId = 14;
                record.uri = UriUtils.toUri(UriRecord.createPlaceholderId());
                record.name = ResourceHelper.getText(R.string.meta_title);
                record.setKindLabel("*fldr*", "0");
                UriRecord inserted = AppImpl.uriDatabase.insertUri(record);
                inserted.position = inserted.position;
                break;
            case R.id.menu_export:
                PreferenceActivity.exportSettings(owner.activity, 1);
                break;
            case R.id.menu_remove_all:
                // Removes every record whose parent id is 14, the same value used as the type of
                // new sections.
                AppImpl.uriDatabase.removeByPid(14);
                break;
            case R.id.menu_reset_defaults:
                // Reset first clears those records and then adds the default set back; it is the
                // last case, so control leaves the switch without a break.
                AppImpl.uriDatabase.removeByPid(14);
                AppImpl.uriDatabase.addDefaultUris(false, null, false);
        }

        owner.reloadBookmarks(owner.bookmarkList);
    }
}
