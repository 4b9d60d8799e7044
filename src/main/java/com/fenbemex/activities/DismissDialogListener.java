/*
 * Closes one AlertDialog on click by handing it to the activity's static dismissDialog helper
 * instead of dismissing it directly.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.AlertDialog;

final class DismissDialogListener implements View.OnClickListener {
    private final AlertDialog dialog;

    DismissDialogListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity.dismissDialog(dialog);
    }
}
