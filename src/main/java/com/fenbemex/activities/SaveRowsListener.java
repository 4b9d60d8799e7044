/*
 * Saves the row form as SQL. In insert mode it builds one INSERT for the current table; otherwise
 * it builds an UPDATE whose WHERE clause matches rows on every original column value, with no key
 * column. Field i is the MiEditText found under key i in the clicked view. A field reading NULL,
 * in any letter case, becomes SQL NULL rather than a quoted string. The statement goes through
 * runQuery. On success a done toast appears, the rows are reloaded and the dialog closes;
 * otherwise the error is toasted and the dialog stays open.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

import java.util.List;

import app.util.AppUtils;
import app.util.CommonUtils;

final class SaveRowsListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final boolean insertMode;
    private final List columns;
    private final AlertDialog dialog;
    private final Object[] originalValues;

    SaveRowsListener(SQLiteEditorActivity activity, boolean insertMode, List columns, AlertDialog dialog, Object[] originalValues) {
        this.activity = activity;
        this.insertMode = insertMode;
        this.columns = columns;
        this.dialog = dialog;
        this.originalValues = originalValues;
    }

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity activity = this.activity;
        boolean insertMode = this.insertMode;
        List columns = this.columns;
        AlertDialog dialog = this.dialog;
        Object[] originalValues = this.originalValues;
        // i is used once from zero, either by the VALUES loop of the insert path or by the WHERE
        // loop of the update path.
        int i = 0;
        // Quotes are doubled so every value stays a single SQL string literal
        if (insertMode) {
            // Insert column names come from the header bar by position, while columns supplies
            // only the count, so the two lists must line up.
            String query = "INSERT INTO " + activity.state.tableName + " (";
            for (int col = 0; col < columns.size(); col++) {
                query = query + activity.headerBar.columns.get(col).name;
                if (col != columns.size() - 1) {
                    query = query + ",";
                }
            }
            String values = query + ") VALUES (";
            for (; i < columns.size(); i++) {
                // The form must hold one MiEditText per column, under keys 0 to n-1.
                String value = ((MiEditText) FormDialog.findView(view, i)).getText().toString();
                String withValue;
                if (!value.equalsIgnoreCase("NULL")) {
                    withValue = values + "'" + value.replace("'", "''") + "'";
                } else {
                    withValue = values + "NULL";
                }
                StringBuilder builder;
                String separator;
                // The last value closes the list with ") " instead of a comma. For example, table
                // t with columns a and b and fields x and NULL gives INSERT INTO t (a,b) VALUES
                // ('x',NULL) .
                if (i != columns.size() - 1) {
                    builder = new StringBuilder();
                    builder.append(withValue);
                    separator = ",";
                } else {
                    builder = new StringBuilder();
                    builder.append(withValue);
                    separator = ") ";
                }
                values = builder.append(separator).toString();
            }
            SQLiteEditorActivity.QueryResult result = activity.runQuery(values);
            CommonUtils.closeCursor(result.cursor);
            if (result.error == null) {
                AppUtils.cancelToast();
                AppUtils.showToast(activity, Integer.valueOf(R.string.done));
                activity.reloadRows();
                dialog.dismiss();
                return;
            }
            AppUtils.cancelToast();
            AppUtils.showToast(activity, result.error);
            return;
        }
        // With columns a and b, new values x and NULL, and originals 1 and null, this builds
        // UPDATE t SET a='x',b=NULL  WHERE a='1'  AND b IS NULL ; the extra spaces do no harm.
        String query = "UPDATE " + activity.state.tableName + " SET ";
        for (int col = 0; col < columns.size(); col++) {
            String value = ((MiEditText) FormDialog.findView(view, col)).getText().toString();
            String withColumn = query + ((SQLiteEditorActivity.ColumnInfo) columns.get(col)).name;
            if (!value.equalsIgnoreCase("NULL")) {
                query = withColumn + "='" + value.replace("'", "''") + "'";
            } else {
                query = withColumn + "=NULL ";
            }
            if (col != columns.size() - 1) {
                query = query + ",";
            }
        }
        String where = query + " WHERE ";
        for (; i < columns.size(); i++) {
            // originalValues needs at least one entry per column. Each original is compared by its
            // String.valueOf text, and a null original uses IS NULL, because = NULL never matches
            // in SQL.
            Object original = originalValues[i];
            String withColumn = where + ((SQLiteEditorActivity.ColumnInfo) columns.get(i)).name;
            if (original != null) {
                where = withColumn + "='" + String.valueOf(original).replace("'", "''") + "' ";
            } else {
                where = withColumn + " IS NULL ";
            }
            if (i != columns.size() - 1) {
                where = where + " AND ";
            }
        }
        SQLiteEditorActivity.QueryResult result = activity.runQuery(where);
        CommonUtils.closeCursor(result.cursor);
        if (result.error == null) {
            AppUtils.cancelToast();
            AppUtils.showToast(activity, Integer.valueOf(R.string.done));
            activity.reloadRows();
            dialog.dismiss();
            return;
        }
        AppUtils.cancelToast();
        AppUtils.showToast(activity, result.error);
    }
}
