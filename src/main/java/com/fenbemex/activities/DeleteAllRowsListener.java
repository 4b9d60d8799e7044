/*
 * Confirms emptying a table. It runs DELETE FROM on the quoted table name through the activity and
 * closes the returned cursor. On success it shows a done toast, dismisses the confirmation dialog
 * and reloads the current table. On failure it toasts the error and leaves the dialog open.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.test.R;

import app.util.AppUtils;
import app.util.CommonUtils;

final class DeleteAllRowsListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final String tableName;
    private final AlertDialog dialog;

    DeleteAllRowsListener(SQLiteEditorActivity activity, String tableName, AlertDialog dialog) {
        this.activity = activity;
        this.tableName = tableName;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity activity = this.activity;
        String tableName = this.tableName;
        AlertDialog dialog = this.dialog;
        SQLiteEditorActivity.QueryResult result = activity.runQuery("DELETE FROM '" + tableName + "'");
        // The cursor is closed whether or not the statement failed.
        CommonUtils.closeCursor(result.cursor);
        if (result.error == null) {
            AppUtils.cancelToast();
            AppUtils.showToast(activity, Integer.valueOf(R.string.done));
            dialog.dismiss();
            activity.reloadCurrentTable();
            return;
        }
        AppUtils.cancelToast();
        AppUtils.showToast(activity, result.error);
    }
}
