/*
 * Confirms dropping a table. It runs DROP TABLE IF EXISTS on the quoted name and closes the
 * returned cursor. On success it toasts done, closes both the confirmation and its parent dialog,
 * and reloads the table list with no name. On failure it toasts the error and both dialogs stay
 * open.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;

import app.util.AppUtils;
import app.util.CommonUtils;

final class DropTableListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final String tableName;
    private final AlertDialog dialog;
    private final FormDialog parentDialog;

    DropTableListener(SQLiteEditorActivity activity, String tableName, AlertDialog dialog, FormDialog parentDialog) {
        this.activity = activity;
        this.tableName = tableName;
        this.dialog = dialog;
        this.parentDialog = parentDialog;
    }

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity activity = this.activity;
        String tableName = this.tableName;
        AlertDialog dialog = this.dialog;
        FormDialog parentDialog = this.parentDialog;
        // With IF EXISTS, a table that is already gone still counts as success.
        SQLiteEditorActivity.QueryResult result = activity.runQuery("DROP TABLE IF EXISTS '" + tableName + "'");
        CommonUtils.closeCursor(result.cursor);
        if (result.error == null) {
            AppUtils.cancelToast();
            AppUtils.showToast(activity, Integer.valueOf(R.string.done));
            dialog.dismiss();
            // parentDialog is used without a null check, so this listener needs a real parent.
            parentDialog.dismiss();
            activity.loadTables((String) null);
            return;
        }
        AppUtils.cancelToast();
        AppUtils.showToast(activity, result.error);
    }
}
