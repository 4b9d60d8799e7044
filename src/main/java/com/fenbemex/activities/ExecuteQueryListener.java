/*
 * On click, opens the editor's column dialog for the captured table, passing false, a null third
 * argument and the captured list dialog; the tapped view is ignored.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.ListDialog;

final class ExecuteQueryListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final String table;
    private final ListDialog dialog;

    ExecuteQueryListener(SQLiteEditorActivity activity, String table, ListDialog dialog) {
        this.activity = activity;
        this.table = table;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final SQLiteEditorActivity activity = this.activity;
        final String table = this.table;
        final ListDialog dialog = this.dialog;
        activity.showColumnDialog(table, false, null, dialog);
    }
}
