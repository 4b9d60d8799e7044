/*
 * Asks for Yes/No confirmation before DeleteAllRowsListener deletes all rows of the captured
 * table; the alert dialog is passed to that listener as well.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class TruncateTableListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final String table;

    TruncateTableListener(SQLiteEditorActivity activity, String table) {
        this.activity = activity;
        this.table = table;
    }

    @Override
    public final void onClick(View v) {
        final SQLiteEditorActivity activity = this.activity;
        final String table = this.table;
        final AlertDialog alertDialog = new AlertDialog(activity,
                ResourceHelper.getText(R.string.truncate),
                ResourceHelper.getText(R.string.are_you_sure));
        alertDialog.okListener = new DeleteAllRowsListener(activity, table, alertDialog);
        // With dismissOnOk off, Yes does not close the dialog by itself; the listener holding the
        // dialog gets the reference for that.
        alertDialog.dismissOnOk = false;
        alertDialog
                .setOkTextRes(R.string.yes)
                .setCancelTextRes(R.string.no)
                .setCancelVisible(true)
                .showForced();
    }
}
