/*
 * Deletes the row shown in a row dialog by matching every column value. On success it reloads the
 * rows and closes the dialog; otherwise it toasts the SQL error. rows holds ColumnInfo entries,
 * and values holds the row's values at the same indexes.
 */
package com.fenbemex.activities;

import android.view.View;

import app.util.AppUtils;
import app.util.CommonUtils;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.test.R;

import java.util.List;

final class RowDeleteClickListener implements View.OnClickListener {
  private final SQLiteEditorActivity activity;
  private final List rows;
  private final Object[] values;
  private final AlertDialog dialog;

  RowDeleteClickListener(
      SQLiteEditorActivity activity, List rows, Object[] values, AlertDialog dialog) {
    this.activity = activity;
    this.rows = rows;
    this.values = values;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    SQLiteEditorActivity activity = this.activity;
    List rows = this.rows;
    Object[] values = this.values;
    AlertDialog dialog = this.dialog;
    String sql = "DELETE FROM " + activity.state.tableName + " WHERE ";
    // Example: columns id and note with values 3 and null give DELETE FROM t WHERE id='3'  AND
    // note IS NULL ; a null needs IS NULL because = never matches NULL.
    for (int i = 0; i < rows.size(); i++) {
      SQLiteEditorActivity.ColumnInfo column = (SQLiteEditorActivity.ColumnInfo) rows.get(i);
      String name = column.name;
      Object oVal = values[i];
      if (oVal != null) {
        // quotes inside the value are doubled so the literal stays intact
        sql += name + "=" + "'" + String.valueOf(oVal).replace("'", "''") + "'" + " ";
      } else {
        sql += name + " IS NULL ";
      }
      if (i != rows.size() - 1) {
        sql += " AND ";
      }
    }
    SQLiteEditorActivity.QueryResult res = activity.runQuery(sql);
    // The cursor is closed right away, and only the error field decides the outcome.
    CommonUtils.closeCursor(res.cursor);
    if (res.error == null) {
      AppUtils.cancelToast();
      AppUtils.showToast(activity, R.string.done);
      activity.reloadRows();
      dialog.dismiss();
    } else {
      AppUtils.cancelToast();
      AppUtils.showToast(activity, res.error);
    }
  }
}
