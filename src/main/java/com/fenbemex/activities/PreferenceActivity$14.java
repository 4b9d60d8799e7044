package com.fenbemex.activities;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

import java.util.List;

/**
 * Toggles an in-memory flag on an item; nothing is saved here, so the caller must read data slot 2
 * back later.
 */
final class PreferenceActivity$14 extends ListDialog.ItemListener {
    final PreferenceActivity this$0;
    final Drawable val$checkIcon;
    final List val$items;
    final Drawable val$uncheckIcon;

    PreferenceActivity$14(PreferenceActivity preferenceActivity, List list, Drawable drawable, Drawable drawable2) {
        this.this$0 = preferenceActivity;
        this.val$items = list;
        this.val$checkIcon = drawable;
        this.val$uncheckIcon = drawable2;
    }

    @Override
    public final synchronized void onItemClicked(View v, int position) {
        ListItem item = (ListItem) this.val$items.get(position);
        // Slot 2 must already hold a Boolean; a null or other type throws on this unboxing or
        // cast.
        boolean enabled = !((Boolean) item.getData(2)).booleanValue();
        item.data[2] = Boolean.valueOf(enabled);
        // The secondary icon mirrors the new flag so the row shows its state without a rebuild.
        item.secondaryIcon = enabled ? this.val$checkIcon : this.val$uncheckIcon;
    }
}
