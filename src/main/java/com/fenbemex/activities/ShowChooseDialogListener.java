/*
 * Opens a chooser offering three sources in the order web, new and clipboard; taps go to
 * PreferenceActivity$7, which is built with the calling dialog and the chooser itself.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class ShowChooseDialogListener implements View.OnClickListener {
    private final PreferenceActivity activity;
    private final ListDialog dialog;

    ShowChooseDialogListener(PreferenceActivity activity, ListDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final PreferenceActivity activity = this.activity;
        final ListDialog dialog = this.dialog;
        ListDialog chooseDialog = new ListDialog(activity,
                ResourceHelper.getText(R.string.choose), null);
        ListDialog itemsDialog = chooseDialog
                .setArrayItems(
                        new String[]{
                                ResourceHelper.getText(R.string.web),
                                ResourceHelper.getText(R.string.new1),
                                ResourceHelper.getText(R.string.clipboard)},
                        new PreferenceActivity$7(activity, dialog, chooseDialog));
        // dismissOnItemClick is off and OK is hidden, so a pick alone does not close the chooser;
        // the handler holds the chooser reference.
        itemsDialog.dismissOnItemClick = false;
        itemsDialog.setOkVisible(false).showForced();
    }
}
