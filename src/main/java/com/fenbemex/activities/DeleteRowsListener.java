/*
 * Handles both buttons of the row dialog. With isCancel set, it only closes that dialog. Otherwise
 * it opens a yes/no confirmation whose OK button gets a RowDeleteClickListener carrying the rows,
 * their keys and the row dialog. Nothing is deleted here; deletion waits for that second answer.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.util.List;

final class DeleteRowsListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final boolean isCancel;
    private final AlertDialog dialog;
    private final List rows;
    private final Object[] keys;

    DeleteRowsListener(SQLiteEditorActivity activity, boolean isCancel, AlertDialog dialog, List rows, Object[] keys) {
        this.activity = activity;
        this.isCancel = isCancel;
        this.dialog = dialog;
        this.rows = rows;
        this.keys = keys;
    }

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity activity = this.activity;
        boolean isCancel = this.isCancel;
        AlertDialog dialog = this.dialog;
        List rows = this.rows;
        Object[] keys = this.keys;
        if (isCancel) {
            dialog.dismiss();
            return;
        }
        FormDialog confirmDialog = new AlertDialog(activity, ResourceHelper.getText(R.string.delete),
                ResourceHelper.getText(R.string.are_you_sure));
        confirmDialog.okListener = new RowDeleteClickListener(activity, rows, keys, dialog);
        // The row dialog is not dismissed here, only passed on, so it stays open beneath the
        // confirmation.
        confirmDialog.setOkTextRes(R.string.yes).setCancelTextRes(R.string.no).setCancelVisible(true).showForced();
    }
}
