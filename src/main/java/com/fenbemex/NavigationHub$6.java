/*
 * Runs a dialog task on the stored grid, passing the clicked row's label text as the task's string
 * argument.
 */
package com.fenbemex;

import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.widgets.PageGridView;

import java.util.List;

final class NavigationHub$6 extends ListDialog.ClickListener {
    final PageGridView grid;
    final NavigationHub hub;
    final List items;

    NavigationHub$6(NavigationHub hub2, List list, PageGridView pageGridView) {
        this.hub = hub2;
        this.items = list;
        this.grid = pageGridView;
    }

    @Override
    public void onItemClicked(View view, int i) {
        this.hub.runDialogTask(null, this.grid, ((ListItem) this.items.get(i)).getLabel().toString(), 0, null);
    }
}
