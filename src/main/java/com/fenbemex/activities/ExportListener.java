/*
 * On click, calls the editor activity's showDeleteDialog with the captured table name and list
 * dialog; the tapped view is ignored and the work happens in SQLiteEditorActivity.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.ListDialog;

final class ExportListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final String table;
    private final ListDialog dialog;

    ExportListener(SQLiteEditorActivity activity, String table, ListDialog dialog) {
        this.activity = activity;
        this.table = table;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final SQLiteEditorActivity activity = this.activity;
        final String table = this.table;
        final ListDialog dialog = this.dialog;
        activity.showDeleteDialog(table, dialog);
    }
}
