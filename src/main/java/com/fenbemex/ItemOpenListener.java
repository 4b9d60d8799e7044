package com.fenbemex;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.widgets.PageGridView;

/**
 * Click on a drawer item: a folder entry toggles its folder flag and is
 * saved; any other entry closes the drawer and is opened after a delay.
 */
final class ItemOpenListener implements AdapterView.OnItemClickListener {
    private final NavigationHub host;

    ItemOpenListener(NavigationHub host) {
        this.host = host;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NavigationHub outer = host;
        ListItem item = null;
        if (outer.bookmarkList.getAdapter().getCount() > 0) {
            item = (ListItem)outer.bookmarkList.getAdapter().getItem(position);
        }
        // An empty list or missing item does nothing.
        if (item == null) return;

        String label = (String)item.getData(0);
        UriRecord profile = AppImpl.serverStore.getProfile(label, 14);
        // Folder entries are not opened; each tap flips the flag between "0" and "1" and saves at
        // once.
        if (profile != null && profile.isFolder()) {
            String current = profile.label;
            // Any value other than "0", null included, becomes "0".
            String next = "0".equals(current) ? "1" : "0";
            profile.setKindLabel("*fldr*", next);
            AppImpl.serverStore.saveProfile(profile, true);
            return;
        }

        boolean isFile = profile != null && profile.isPropertyTrue("file");
        // Unlike the other click listener, the drawer is not checked for null here.
        if (AppImpl.settings.getAnimations()) {
            outer.drawer.animateToggle(true, false);
        }
        PageGridView page = outer.activity.getActivePage();
        Runnable runnable = new OpenLinkTask(outer, isFile, label);
        // Wait for the drawer to close when it is animated.
        long delay = (!AppImpl.settings.getAnimations() || !AppImpl.settings.getAnimations()) ? 10L : 240L;
        page.uiHandler.postDelayed(runnable, delay);
    }
}
