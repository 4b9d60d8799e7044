/*
 * Toggles a checkbox-style row in memory. A tap flips the Boolean in data slot 0 and sets the
 * row's main icon to checked or unchecked to match. Nothing is persisted here; whoever owns the
 * items reads the flags later.
 */
package com.fenbemex.activities;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

import java.util.List;

final class PreferenceActivity$3 extends ListDialog.ItemListener {
    final PreferenceActivity owner;
    final Drawable checkIcon;
    final List items;
    final Drawable uncheckIcon;

    PreferenceActivity$3(PreferenceActivity owner, List items, Drawable checkIcon, Drawable uncheckIcon) {
        this.owner = owner;
        this.items = items;
        this.checkIcon = checkIcon;
        this.uncheckIcon = uncheckIcon;
    }

    @Override
    public final synchronized void onItemClicked(View v, int p) {
        ListItem item = (ListItem) this.items.get(p);
        // Slot 0 must hold a Boolean; a null there throws on unboxing.
        boolean enabled = !((Boolean) item.getData(0)).booleanValue();
        item.data[0] = Boolean.valueOf(enabled);
        item.icon = enabled ? this.checkIcon : this.uncheckIcon;
    }
}
