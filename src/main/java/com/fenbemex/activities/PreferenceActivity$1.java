/*
 * Handles taps on an add-on list. Each row keeps an app id in data slot 1. A tap opens that
 * add-on's page together with its install state, and a long press hands the id to
 * PackageHelper.openAppSettings instead.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.PackageHelper;

import java.util.List;

final class PreferenceActivity$1 extends ListDialog.ItemListener {
    final PreferenceActivity owner;
    final List items;

    PreferenceActivity$1(PreferenceActivity owner, List items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void onItemClicked(View v, int p) {
        String appid = (String) ((ListItem) this.items.get(p)).getData(1);
        // The installed flag is looked up at click time, so the page gets the state as it is now,
        // not as it was when the list was built.
        PreferenceActivity.openAddonPage(this.owner, appid, AddonRegistry.AddonDescriptor.isInstalled(appid));
    }

    @Override
    public final boolean onItemLongClicked(int p) {
        String appid = (String) ((ListItem) this.items.get(p)).getData(1);
        PackageHelper.openAppSettings(this.owner, appid);
        // Every long press returns true, whatever openAppSettings does.
        return true;
    }
}
