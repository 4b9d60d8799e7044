/*
 * On click, passes the captured addon descriptor and list dialog to
 * PreferenceActivity.installAddonAndClose; this listener keeps no state beyond those two
 * references.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.dialog.ListDialog;

final class InstallAddonListener implements View.OnClickListener {
    private final AddonRegistry.AddonDescriptor addon;
    private final ListDialog dialog;

    InstallAddonListener(AddonRegistry.AddonDescriptor addon, ListDialog dialog) {
        this.addon = addon;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final AddonRegistry.AddonDescriptor addon = this.addon;
        final ListDialog dialog = this.dialog;

        PreferenceActivity.installAddonAndClose(addon, dialog);
    }
}
