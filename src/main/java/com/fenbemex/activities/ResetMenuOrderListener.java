/*
 * Drops the saved menu order, reports the change through the activity result, and rebuilds the
 * section list before closing the dialog.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.resources.AppSettings;

final class ResetMenuOrderListener implements View.OnClickListener {
    private final PreferenceActivity activity;
    private final ListDialog dialog;

    ResetMenuOrderListener(PreferenceActivity activity, ListDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final PreferenceActivity activity = this.activity;
        final ListDialog dialog = this.dialog;
        AppSettings settings = AppImpl.settings;
        settings.editor.remove("menu_orders");
        // commit writes the removal before the in-memory menuOrders is cleared, so both the stored
        // and cached order are gone.
        settings.editor.commit();
        settings.menuOrders = null;
        // mark the menu order as changed in the activity result
        activity.resultFlags |= 0x80;
        // The OR keeps any flags already set, so the result reports this change along with earlier
        // ones.
        activity.setResult(activity.resultFlags);
        activity.reloadSectionList();
        dialog.dismiss();
    }
}
