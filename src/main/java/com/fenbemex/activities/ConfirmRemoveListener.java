/*
 * Asks the user to confirm removing one auto task; on Yes, a RemoveItemListener built with the
 * tapped row's position removes that entry and closes the list dialog.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class ConfirmRemoveListener implements View.OnClickListener {
    private final PreferenceActivity activity;
    private final ListDialog dialog;

    ConfirmRemoveListener(PreferenceActivity activity, ListDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final PreferenceActivity activity = this.activity;
        final ListDialog dialog = this.dialog;
        // The view tag must be set, and its string form must be a decimal integer such as "2";
        // otherwise parseInt throws before any dialog appears.
        final int position = Integer.parseInt(v.getTag().toString());

        // The title passes one empty argument to the remove string.
        FormDialog confirmDialog = new AlertDialog(activity,
                ResourceHelper.getString2(R.string.remove, new Object[]{""}),
                ResourceHelper.getText(R.string.are_you_sure));
        confirmDialog.okListener = new RemoveItemListener(activity, position, dialog);
        confirmDialog.setOkTextRes(R.string.yes).setCancelTextRes(R.string.no).setCancelVisible(true).showForced();
    }
}
