/*
 * A tap on a language row saves the locale code kept in data slot 1. It then calls
 * markReloadNeeded on the owner, so the new language can take effect.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

import java.util.List;

final class PreferenceActivity$2 extends ListDialog.ItemListener {
    final PreferenceActivity owner;
    final List items;

    PreferenceActivity$2(PreferenceActivity owner, List items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void onItemClicked(View v, int p) {
        PreferenceActivity.saveLocale((String) ((ListItem) this.items.get(p)).getData(1));
        this.owner.markReloadNeeded();
    }
}
