/*
 * Confirms renaming a table. After checking that the name input is not empty, it runs ALTER TABLE
 * old RENAME TO new with both names in single quotes, then closes the returned cursor. On success
 * it toasts done and dismisses the dialog. On failure it toasts the error and keeps the dialog
 * open.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;

import app.util.AppUtils;
import app.util.CommonUtils;

final class RenameTableListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final String tableName;
    private final AlertDialog dialog;

    RenameTableListener(SQLiteEditorActivity activity, String tableName, AlertDialog dialog) {
        this.activity = activity;
        this.tableName = tableName;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity activity = this.activity;
        String tableName = this.tableName;
        AlertDialog dialog = this.dialog;
        // The input is found from the clicked view under the enter_name key.
        EditText nameInput = (EditText) FormDialog.findView(view, R.string.enter_name);
        if (!FormDialog.isInputEmpty(activity, nameInput, R.string.enter_name)) {
            // For table notes and the input memo, the statement is ALTER TABLE 'notes' RENAME TO
            // 'memo'.
            SQLiteEditorActivity.QueryResult result = activity.runQuery("ALTER TABLE '" + tableName + "' RENAME TO '" + nameInput.getText() + "'");
            CommonUtils.closeCursor(result.cursor);
            if (result.error == null) {
                AppUtils.cancelToast();
                AppUtils.showToast(activity, Integer.valueOf(R.string.done));
                dialog.dismiss();
                // The table list is read again and the table shown under its new name.
                activity.loadTables("" + nameInput.getText());
                return;
            }
            AppUtils.cancelToast();
            AppUtils.showToast(activity, result.error);
        }
    }
}
