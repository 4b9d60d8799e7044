/*
 * Toggles a checkbox-style row in memory only. A tap flips the Boolean kept in data slot 2 and
 * swaps the row's secondary icon to match. Nothing is written to the settings store here, so the
 * caller reads the flags back from the items.
 */
package com.fenbemex.activities;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

import java.util.List;

final class PreferenceActivity$14 extends ListDialog.ItemListener {
    final PreferenceActivity owner;
    final Drawable checkIcon;
    final List items;
    final Drawable uncheckIcon;

    PreferenceActivity$14(PreferenceActivity owner, List items, Drawable checkIcon, Drawable uncheckIcon) {
        this.owner = owner;
        this.items = items;
        this.checkIcon = checkIcon;
        this.uncheckIcon = uncheckIcon;
    }

    @Override
    public final synchronized void onItemClicked(View v, int position) {
        ListItem item = (ListItem) this.items.get(position);
        // Slot 2 must hold a Boolean; a null there throws on unboxing.
        boolean enabled = !((Boolean) item.getData(2)).booleanValue();
        item.data[2] = Boolean.valueOf(enabled);
        item.secondaryIcon = enabled ? this.checkIcon : this.uncheckIcon;
    }
}
