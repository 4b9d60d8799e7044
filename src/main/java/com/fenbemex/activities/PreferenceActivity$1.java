package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.PackageHelper;

import java.util.List;

/**
 * Click handler for the add-on list: each item carries its app id in data slot 1, which both the
 * click and long-click paths read.
 */
final class PreferenceActivity$1 extends ListDialog.ItemListener {
    final PreferenceActivity this$0;
    final List val$items;

    PreferenceActivity$1(PreferenceActivity preferenceActivity, List list) {
        this.this$0 = preferenceActivity;
        this.val$items = list;
    }

    @Override
    public final void onItemClicked(View v, int p) {
        String appid = (String) ((ListItem) this.val$items.get(p)).getData(1);
        // The page opened depends on whether the add-on is installed at the moment of the click,
        // not when the list was built.
        PreferenceActivity.openAddonPage(this.this$0, appid, AddonRegistry.AddonDescriptor.isInstalled(appid));
    }

    @Override
    public final boolean onItemLongClicked(int p) {
        String appid = (String) ((ListItem) this.val$items.get(p)).getData(1);
        PackageHelper.openAppSettings(this.this$0, appid);
        // Returning true consumes the long click so the regular click does not fire as well.
        return true;
    }
}
