/*
 * Handles the action buttons of a drawer row, fetching the item by position from the list adapter.
 * Every branch returns false.
 */
package com.fenbemex;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.test.R;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.widgets.ItemActionBar;
import com.fenbemex.widgets.PageGridView;

/**
 * Action buttons of a drawer item: action 0 asks for confirmation before
 * removing the item, action 1 closes the drawer and opens the edit dialog
 * after a short delay.
 */
final class ItemActionListener implements ItemActionBar.ActionCallback {
    private final NavigationHub host;

    ItemActionListener(NavigationHub host) {
        this.host = host;
    }

    @Override
    public final boolean onItemAction(int position, int action) {
        final NavigationHub outer = host;
        final ListItem item = (ListItem) outer.bookmarkList.getAdapter().getItem(position);
        switch (action) {
            case 0: {
                // The second value is the lookup key when it is set; otherwise the first value is
                // used.
                String targetLabel = (String)(item.getData(1) != null ? item.getData(1) : item.getData(0));
                // Kind 14 is the same profile kind that ModifyNameTask uses for the item.
                final UriRecord profile = AppImpl.serverStore.getProfile(targetLabel, 14);
                final PageGridView view = outer.activity.getActivePage();
                FormDialog alert = new AlertDialog(outer.activity, ResourceHelper.getText(R.string.remove), ResourceHelper.getText(R.string.are_you_sure));
                // The removal itself happens only in BookmarkSaveClickListener when yes is
                // pressed. That listener gets the item, its profile and the page that is active at
                // this moment.
                alert.okListener = new BookmarkSaveClickListener(outer, item, profile, view);
                alert.setOkTextRes(R.string.yes).setCancelTextRes(R.string.no).setCancelVisible(true).show();
                return false;
            }

            case 1: {
                // A null item skips both the drawer toggle and the edit dialog.
                if (item != null)
                {
                    if (outer.drawer != null && AppImpl.settings.getAnimations())
                    {
                        outer.drawer.animateToggle(true, false);
                    }

                    // The 280 ms delay lets the drawer's close animation run before the dialog
                    // opens. The task is posted even when animations are off.
                    outer.activity.getActivePage().uiHandler.postDelayed(new ModifyNameTask(outer, item), (long)280);
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }
}
