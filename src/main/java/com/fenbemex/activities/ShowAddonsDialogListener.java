/*
 * Builds the list of addons not yet added from the registry and shows it in a new dialog that
 * replaces the current one. An empty list only shows a "no item" toast and leaves the current
 * dialog open.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.util.List;

import app.util.AppUtils;
import app.util.Architecture;

final class ShowAddonsDialogListener implements View.OnClickListener {
    private final PreferenceActivity activity;
    private final List addonRegistry;
    private final ListDialog dialog;

    ShowAddonsDialogListener(PreferenceActivity activity, List addonRegistry, ListDialog dialog) {
        this.activity = activity;
        this.addonRegistry = addonRegistry;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final PreferenceActivity activity = this.activity;
        final List addonRegistry = this.addonRegistry;
        final ListDialog dialog = this.dialog;
        List<ListItem> items = AddonRegistry.getNewAddonItems(addonRegistry);
        if (items.isEmpty()) {
            AppUtils.showToast(activity, R.string.no_item);
            return;
        }
        // The dialog and its click handler share this one array, so both see the same items at the
        // same indices.
        ListItem[] addonDescriptors = items.toArray(new ListItem[items.size()]);
        ListDialog addDialog = new ListDialog(activity,
                ResourceHelper.getText(R.string.add),
                "CPU ABI: " + Architecture.getSupportedAbis()[0]);
        addDialog.setArrayItemsWithListener(
                        addonDescriptors,
                        new PreferenceActivity$10(activity, addonDescriptors),
                        null,
                        -1,
                        -1)
                .setOkVisible(false);
        // The old dialog is closed only after the new one is fully configured, just before it is
        // shown.
        dialog.dismiss();
        // With dismissOnItemClick off, the addon list stays open after an item is tapped.
        addDialog.dismissOnItemClick = false;
        addDialog.show();
    }
}
