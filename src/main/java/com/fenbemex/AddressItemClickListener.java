/*
 * Turns a tap on a row of the address list into a button action by looking up that row's ListItem
 * id and passing it to ButtonsManager with no anchor view.
 */
package com.fenbemex;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;

import java.util.List;

final class AddressItemClickListener implements AdapterView.OnItemClickListener
{
    private final List addressItems;
    private final ButtonsManager buttons;

    AddressItemClickListener(final ButtonsManager buttons, final List addressItems) {
        this.buttons = buttons;
        this.addressItems = addressItems;
    }

    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int position, final long rowId) {
        // The position indexes the list given at construction, not the adapter, so both must hold
        // the same items in the same order.
        this.buttons.onButtonClick(((ListItem) this.addressItems.get(position)).id, null);
    }
}
