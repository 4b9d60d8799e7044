/*
 * Turns a tap on a favorites row into a button action, passing that row's ListItem id to
 * ButtonsManager with no anchor view.
 */
package com.fenbemex;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;

import java.util.List;

final class FavoriteItemClickListener implements AdapterView.OnItemClickListener
{
    private final List favoriteItems;
    private final ButtonsManager buttons;

    FavoriteItemClickListener(final ButtonsManager buttons, final List favoriteItems) {
        this.buttons = buttons;
        this.favoriteItems = favoriteItems;
    }

    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int position, final long rowId) {
        // The position indexes the list held here, which must match the rows the adapter shows.
        this.buttons.onButtonClick(((ListItem) this.favoriteItems.get(position)).id, null);
    }
}
