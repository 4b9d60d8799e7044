package com.fenbemex;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.widgets.PageGridView;

/**
 * Click on a drawer item: closes the drawer and opens the item's path once
 * the drawer animation had time to run. An empty list only closes the drawer.
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {
    private final NavigationHub host;

    ItemClickListener(NavigationHub host) {
        this.host = host;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NavigationHub outer = host;
        ListItem item = null;
        // On an empty adapter no item is read, so an out-of-range position cannot reach getItem.
        if (outer.bookmarkList.getAdapter().getCount() > 0) {
            item = (ListItem)outer.bookmarkList.getAdapter().getItem(position);
        }
        // With no item the drawer is only closed, and only when animations are on.
        if (item == null) {
            if (outer.drawer == null || !AppImpl.settings.getAnimations()) return;
            outer.drawer.animateToggle(true, false);
            return;
        }
        String label = (String)item.getData(0);
        UriRecord profile = AppImpl.serverStore.getProfile(label, 8);
        // Null when no profile is stored under the label with type 8; the item is then opened as a
        // non-file.
        boolean isFile = profile != null && profile.isPropertyTrue("file");
        if (outer.drawer != null && AppImpl.settings.getAnimations()) {
            outer.drawer.animateToggle(true, false);
        }
        PageGridView page = outer.activity.getActivePage();
        Runnable runnable = new OpenLinkTask(outer, isFile, label);
        // Wait for the drawer to close when it is animated.
        long delay = (!AppImpl.settings.getAnimations() || !AppImpl.settings.getAnimations()) ? 10L : 240L;
        page.uiHandler.postDelayed(runnable, delay);
    }
}
