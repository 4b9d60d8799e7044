/*
 * Removes one column by rebuilding its table. The column list is read from the activity and the
 * chosen column is taken out. A six-statement script, one statement per line, copies the remaining
 * columns into a temporary backup, drops the table, recreates it from that list, copies the data
 * back and drops the backup. On success the database is vacuumed, the current table reloaded, a
 * done toast shown and both dialogs closed. On failure only a failed toast appears.
 */
package com.fenbemex.activities;

import android.text.TextUtils;
import android.view.View;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.test.R;

import java.util.List;

import app.util.AppUtils;
import app.util.PathUtils;

final class RemoveColumnListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final String tableName;
    private final SQLiteEditorActivity.ColumnInfo column;
    private final AlertDialog dialog;
    private final ListDialog parentDialog;

    RemoveColumnListener(SQLiteEditorActivity activity, String tableName, SQLiteEditorActivity.ColumnInfo column,
            AlertDialog dialog, ListDialog parentDialog) {
        this.activity = activity;
        this.tableName = tableName;
        this.column = column;
        this.dialog = dialog;
        this.parentDialog = parentDialog;
    }

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity activity = this.activity;
        String tableName = this.tableName;
        SQLiteEditorActivity.ColumnInfo column = this.column;
        AlertDialog dialog = this.dialog;
        ListDialog parentDialog = this.parentDialog;
        List<SQLiteEditorActivity.ColumnInfo> columns = activity.getColumns(tableName);
        // The column must be in the freshly read list, because an index of -1 would make remove
        // throw. The kept columns are joined with commas from each ColumnInfo's string form, so
        // table t keeping a and b gets backup(a,b) and t(a,b).
        columns.remove(columns.indexOf(column));
        // SQLite has no DROP COLUMN here, so the table is rebuilt from a backup without the removed column
        if (activity.executeStatements(PathUtils.splitByPattern(String.format("CREATE TEMPORARY TABLE backup(%1$s); \nINSERT INTO backup SELECT %1$s FROM %2$s; \nDROP TABLE %2$s; \nCREATE TABLE %2$s(%1$s); \nINSERT INTO %2$s SELECT %1$s FROM backup; \nDROP TABLE backup; ",
                TextUtils.join(",", columns), tableName), "\n")) == null) {
            // VACUUM runs only after the whole rebuild succeeded, and it goes straight to the
            // database, not through executeStatements.
            activity.database.execSQL("VACUUM;");
            activity.reloadCurrentTable();
            AppUtils.cancelToast();
            AppUtils.showToast(activity, Integer.valueOf(R.string.done));
            dialog.dismiss();
            parentDialog.dismiss();
            return;
        }
        AppUtils.cancelToast();
        AppUtils.showToast(activity, Integer.valueOf(R.string.failed));
    }
}
