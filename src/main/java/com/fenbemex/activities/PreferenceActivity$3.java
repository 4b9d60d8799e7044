package com.fenbemex.activities;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

import java.util.List;

/**
 * Toggles the Boolean in data slot 0 and mirrors it in the main icon; the change is held in memory
 * only.
 */
final class PreferenceActivity$3 extends ListDialog.ItemListener {
    final PreferenceActivity this$0;
    final Drawable val$checkIcon;
    final List val$items;
    final Drawable val$uncheckIcon;

    PreferenceActivity$3(PreferenceActivity preferenceActivity, List list, Drawable drawable, Drawable drawable2) {
        this.this$0 = preferenceActivity;
        this.val$items = list;
        this.val$checkIcon = drawable;
        this.val$uncheckIcon = drawable2;
    }

    @Override
    public final synchronized void onItemClicked(View v, int p) {
        ListItem item = (ListItem) this.val$items.get(p);
        // Slot 0 must hold a non-null Boolean or this unboxing throws.
        boolean enabled = !((Boolean) item.getData(0)).booleanValue();
        item.data[0] = Boolean.valueOf(enabled);
        item.icon = enabled ? this.val$checkIcon : this.val$uncheckIcon;
    }
}
