/*
 * Refreshes the table grid from a query cursor. It records the row count, finds a type for each
 * column, builds a header row of cells and hands the cursor to a RowsAdapter on the grid. When no
 * filter is set, it also passes the table's columns and their types to the header bar. It then
 * sets the title and a summary line and stops the refresh spinner. A null cursor clears the grid
 * and leaves the types null.
 */
package com.fenbemex.activities;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ViewTinter;

import java.util.List;

final class CursorUpdateTask implements Runnable {
  private final SQLiteEditorActivity activity;
  private final Cursor cursor;
  private final String filter;
  private final int position;

  CursorUpdateTask(SQLiteEditorActivity activity, Cursor cursor, String filter, int position) {
    this.activity = activity;
    this.cursor = cursor;
    this.filter = filter;
    this.position = position;
  }

  @Override
  public final void run() {
    SQLiteEditorActivity activity = this.activity;
    Cursor cursor = this.cursor;
    String filter = this.filter;
    int position = this.position;
    boolean allCols = TextUtils.isEmpty(filter);
    activity.state.rowCount = 0;

    int[] colTypes = null;
    SQLiteEditorActivity.RowsAdapter adapter = null;
    if (cursor != null) {
      activity.state.rowCount = cursor.getCount();
      final int colsCount = cursor.getColumnCount();
      colTypes = new int[colsCount];
      LinearLayout linLay = new LinearLayout(activity);
      cursor.moveToFirst();
      // rowPos is not reset between columns and the cursor is not rewound, so the search for each
      // later column continues from the row where the previous search stopped.
      for (int i = 0, rowPos = 0; i < colsCount; i++) {
        // walk down the rows until the column yields a non-zero type
        colTypes[i] = 0;
        // A type of 0 counts as unknown; the loop stops at the first non-zero type or at the last
        // row, where the type can stay 0.
        while (colTypes[i] == 0) {
          colTypes[i] = ViewTinter.getColumnType(cursor, rowPos, i);
          if (!cursor.moveToNext()) {
            break;
          }
          rowPos++;
        }
        TextView colView = activity.createCell(colTypes[i]);
        colView.setText(cursor.getColumnName(i));
        colView.setGravity(
            colTypes[i] == Cursor.FIELD_TYPE_STRING ? Gravity.START | Gravity.CENTER : Gravity.CENTER);
        linLay.addView(colView);
      }

      cursor.moveToFirst();
      adapter = activity.new RowsAdapter(cursor);
      adapter.rowListener =
          (values, rowPos, colPos, colName) ->
              activity.showRowDialog(values, rowPos, colPos, colName);
    }
    activity.rowGrid.setAdapter(adapter);
    if (allCols) {
      List<SQLiteEditorActivity.ColumnInfo> cols = activity.getColumns(activity.state.tableName);
      activity.headerBar.setColumns(cols, colTypes);
    }
    if (position >= 0 && position < activity.tableNames.size()) {
      activity.titleView.setText(activity.tableNames.get(position));
    }
    // Example: 4 columns, 20 rows and the label "users" give the summary "4 : 20  USERS".
    int cc = activity.headerBar.columns != null ? activity.headerBar.columns.size() : 0;
    int rc = activity.state.rowCount > 0 ? activity.state.rowCount : 0;
    String h = activity.state.label != null ? activity.state.label.toUpperCase() : "";
    String descr = cc + " : " + rc + "  " + h;
    activity.descrView.setText(descr);
    activity.refreshLayout.setRefreshing(false);
  }
}
