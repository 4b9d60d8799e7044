/*
 * Turns a tap on a history row into a button action, passing that row's ListItem id to
 * ButtonsManager with no anchor view.
 */
package com.fenbemex;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;

import java.util.List;

final class HistoryItemClickListener implements AdapterView.OnItemClickListener
{
    private final List historyItems;
    private final ButtonsManager buttons;

    HistoryItemClickListener(final ButtonsManager buttons, final List historyItems) {
        this.buttons = buttons;
        this.historyItems = historyItems;
    }

    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int position, final long rowId) {
        // The list held here must match the adapter's rows position for position.
        this.buttons.onButtonClick(((ListItem) this.historyItems.get(position)).id, null);
    }
}
