/*
 * Opens an add-on page for a tapped row. It works like the list-based add-on listener, but rows
 * come from an array and the app id sits in data slot 0. Install state is checked on each tap.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

final class PreferenceActivity$10 extends ListDialog.ItemListener {
    final PreferenceActivity owner;
    final ListItem[] items;

    PreferenceActivity$10(PreferenceActivity owner, ListItem[] items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void onItemClicked(View v, int p) {
        String appid = (String) this.items[p].getData(0);
        PreferenceActivity.openAddonPage(this.owner, appid, AddonRegistry.AddonDescriptor.isInstalled(appid));
    }
}
