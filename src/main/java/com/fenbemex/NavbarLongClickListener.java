/*
 * Builds and shows the navigation bar's long-press menu. It parses the menu from XML, then
 * computes four facts about the current grid's path once: whether it is local, outside known
 * storages, virtual, and showing search results. One pass over the items drops the entries that do
 * not apply and adds an ellipsis to two labels. The result goes into the activity popup, and taps
 * are routed back to ButtonsManager by item id.
 */
package com.fenbemex;

import android.view.View;

import app.util.PathUtils;
import app.util.XmlUtils;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

import java.util.Iterator;
import java.util.List;

final class NavbarLongClickListener implements View.OnLongClickListener
{
    private final ButtonsManager buttons;

    NavbarLongClickListener(final ButtonsManager buttons) {
        this.buttons = buttons;
    }

    @Override
    public final boolean onLongClick(final View view) {
        final ButtonsManager manager = this.buttons;
        // While the navigator is active, returning false leaves the long press unconsumed and no
        // menu is built.
        if (manager.owner.isNavigatorActive()) {
            return false;
        }
        final PageGridView grid = manager.owner.activity.getCurrentGrid();
        final List menu = XmlUtils.parseMenu(manager.owner.activity, R.menu.navbar_menu);
        final String path = grid.getIAdapter().path;
        final boolean localPath = PathUtils.isLocalPath(path);
        final boolean excluded = AppImpl.storages.isOutsideStorages(path, true);
        final boolean virtualPath = Storages.isVirtualPath(path);
        // A grid counts as showing search results only when its loader exists and reports search.
        final boolean search = grid.getIAdapter().loader != null && grid.getIAdapter().loader.isSearch();
        final Iterator<ListItem> iterator = menu.iterator();
        // The iterator is used so items can be removed during the pass without a
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            final ListItem listItem = iterator.next();
            switch (listItem.id) {
                default: {
                    continue;
                }
                case R.id.menu_add_to_top:
                // These entries open a further prompt. The label is cached with a trailing
                // ellipsis, so "Enter path" shows as "Enter path…".
                case R.id.menu_enter_path: {
                    listItem.cachedLabel = new StringBuilder().append(listItem.getLabel()).append("\u2026").toString();
                    continue;
                }
                case R.id.menu_analyze:
                // Analysis and duplicate finding are hidden while search results are shown.
                case R.id.menu_duplicates: {
                    if (search) {
                        iterator.remove();
                        continue;
                    }
                    continue;
                }
                case R.id.menu_folder_delete:
                // Deleting or showing properties of the folder is hidden for virtual paths.
                case R.id.menu_folder_properties: {
                    if (virtualPath) {
                        iterator.remove();
                        continue;
                    }
                    continue;
                }
                case R.id.menu_refresh_media_store: {
                    // The media-store refresh stays only for a local path inside known storages
                    // that is not a search. Any one failing condition removes it.
                    if (!search && localPath && !excluded) {
                        continue;
                    }
                    iterator.remove();
                    continue;
                }
            }
        }
        manager.owner.activity.popup.setAdapter(new MenuItemAdapter(manager.owner.activity, menu, R.dimen.popup_item_height, 0), 0);
        // FavoriteItemClickListener is reused here because it only forwards the row's id to
        // onButtonClick, and that id is all these menu rows need.
        manager.owner.activity.popup.setOnItemClickListener(new FavoriteItemClickListener(manager, menu));
        manager.owner.activity.popup.show(view);
        return true;
    }
}
