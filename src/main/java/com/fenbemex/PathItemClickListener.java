package com.fenbemex;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.widgets.PageGridView;

/**
 * Opens the directory stored on a tapped path row in the given grid, then closes the popup.
 */
final class PathItemClickListener implements AdapterView.OnItemClickListener
{
    private final PageGridView grid;
    private final ButtonsManager buttons;

    PathItemClickListener(final ButtonsManager buttons, final PageGridView grid) {
        this.buttons = buttons;
        this.grid = grid;
    }

    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, int position, final long rowId) {
        final ButtonsManager manager = this.buttons;
        final PageGridView grid = this.grid;
        // The row's first data slot must hold the directory path as a String, or the cast throws.
        manager.owner.openDirectory(grid, (String) ((ListItem) adapterView.getAdapter().getItem(position)).getData(0));
        manager.owner.activity.popup.window.dismiss();
    }
}
