package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

/**
 * Same add-on action as the other list listener, but here the app id sits in data slot 0 of an
 * array item.
 */
final class PreferenceActivity$10 extends ListDialog.ItemListener {
    final PreferenceActivity this$0;
    final ListItem[] val$items;

    PreferenceActivity$10(PreferenceActivity preferenceActivity, ListItem[] listItemArr) {
        this.this$0 = preferenceActivity;
        this.val$items = listItemArr;
    }

    @Override
    public final void onItemClicked(View v, int p) {
        String appid = (String) this.val$items[p].getData(0);
        // Installation state is re-checked on every click, so installing or removing an add-on
        // while the dialog is open is reflected.
        PreferenceActivity.openAddonPage(this.this$0, appid, AddonRegistry.AddonDescriptor.isInstalled(appid));
    }
}
