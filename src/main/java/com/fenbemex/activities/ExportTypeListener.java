/*
 * Handles a pick in the export-type list. If the current table cursor has no rows, it only shows a
 * no-item toast and leaves the list open. Otherwise it wraps the header columns and that cursor in
 * an ExportSource, sends position 0 to the CSV export dialog and position 1 to JSON export, and
 * then closes the list.
 */
package com.fenbemex.activities;

import android.view.View;

import app.util.AppUtils;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.test.R;

final class ExportTypeListener
        extends ListDialog.ItemListener {
    final SQLiteEditorActivity activity;
    final ListDialog dialog;

    ExportTypeListener(SQLiteEditorActivity activity, ListDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClicked(View view, int position) {
        // Requires state.cursor to be non-null when an item is clicked; a count of zero or less
        // means there is nothing to export.
        if (this.activity.state.cursor.getCount() <= 0) {
            AppUtils.showToast(this.activity, Integer.valueOf(R.string.no_item));
            return;
        }
        // ExportSource is an inner class of the activity, so it has to be created through the
        // activity instance.
        SQLiteEditorActivity.ExportSource source = this.activity.new ExportSource(this.activity.headerBar.columns, this.activity.state.cursor);
        switch (position) {
            case 0:
                SQLiteEditorActivity.showCsvExportDialog(this.activity, source, this.activity.state.tableName);
                break;
            case 1:
                SQLiteEditorActivity.exportJson(source, this.activity.state.tableName);
                break;
            // Any other position skips the export but still falls through to dismiss the list.
            default:
                break;
        }
        this.dialog.dismiss();
    }
}
