/*
 * Turns a tap on a recent-items row into a button action, passing that row's ListItem id to
 * ButtonsManager with no anchor view.
 */
package com.fenbemex;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;

import java.util.List;

final class RecentItemClickListener implements AdapterView.OnItemClickListener
{
    private final List recentItems;
    private final ButtonsManager buttons;

    RecentItemClickListener(final ButtonsManager buttons, final List recentItems) {
        this.buttons = buttons;
        this.recentItems = recentItems;
    }

    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int position, final long rowId) {
        // The list held here must match the adapter's rows position for position.
        this.buttons.onButtonClick(((ListItem) this.recentItems.get(position)).id, null);
    }
}
