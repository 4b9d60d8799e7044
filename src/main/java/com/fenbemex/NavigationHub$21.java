package com.fenbemex;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.util.AppUtils;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.test.R;

import java.util.List;

/**
 * Handles a two-row tab menu. Row 0 flips the save-tabs-on-exit setting and swaps the row icon to
 * match, leaving the dialog open; row 1 saves the grid state now, confirms with a toast and
 * dismisses; any other row does nothing.
 */
final class NavigationHub$21 extends ListDialog.ClickListener {
    final ListDialog dialog;
    final NavigationHub hub;
    final Drawable offIcon;
    final Drawable onIcon;
    final List items;

    NavigationHub$21(NavigationHub hub, List list, Drawable onIcon, Drawable offIcon, ListDialog listDialog) {
        this.hub = hub;
        this.items = list;
        this.onIcon = onIcon;
        this.offIcon = offIcon;
        this.dialog = listDialog;
    }

    @Override
    public void onItemClicked(View view, int i) {
        ListItem listItem = (ListItem) this.items.get(i);
        if (i != 0) {
            if (i == 1) {
                this.hub.saveGridState();
                AppUtils.showToast(this.hub.activity, R.string.done);
                this.dialog.dismiss();
            }
            return;
        }
        // The new value is the inverse of the stored one, and the on icon shows when saving is
        // enabled.
        boolean saveTabs = !AppImpl.settings.getSaveTabsOnExit();
        AppImpl.settings.setSaveTabsOnExit(saveTabs);
        listItem.icon = saveTabs ? this.onIcon : this.offIcon;
    }
}
