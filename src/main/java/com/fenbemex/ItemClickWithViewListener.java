package com.fenbemex;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;

import java.util.List;

/**
 * Forwards a tapped row's ListItem id to ButtonsManager together with a fixed anchor view, which
 * is given at construction instead of the tapped row.
 */
final class ItemClickWithViewListener implements AdapterView.OnItemClickListener
{
    private final View anchor;
    private final List items;
    private final ButtonsManager buttons;

    ItemClickWithViewListener(final ButtonsManager buttons, final List items, final View anchor) {
        this.buttons = buttons;
        this.items = items;
        this.anchor = anchor;
    }

    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int position, final long rowId) {
        // The anchor is the same for every row; the tapped view argument is ignored.
        this.buttons.onButtonClick(((ListItem) this.items.get(position)).id, this.anchor);
    }
}
