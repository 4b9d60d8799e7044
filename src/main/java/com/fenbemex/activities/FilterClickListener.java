/*
 * Builds a WHERE clause from the filter form and reloads the current table's rows with it. The
 * form's combo picks one column to search, and index 0 means all columns joined with OR, starting
 * from columns[1].
 */
package com.fenbemex.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCombo;

final class FilterClickListener implements View.OnClickListener {
  private final SQLiteEditorActivity activity;
  private final String[] columns;

  FilterClickListener(SQLiteEditorActivity activity, String[] columns) {
    this.activity = activity;
    this.columns = columns;
  }

  @Override
  public final void onClick(View v) {
    SQLiteEditorActivity activity = this.activity;
    String[] columns = this.columns;
    MiCombo combo = (MiCombo) FormDialog.findViewFromGrandparent(v, R.string.filter);
    String txt =
        ""
            + ((EditText) FormDialog.findViewFromGrandparent(v, R.string.type_to_filter))
                .getText();
    StringBuilder where = new StringBuilder();
    // Empty filter text leaves the builder empty, so showRows receives "".
    if (!TextUtils.isEmpty(txt)) {
      // quotes inside the search text are doubled so the literal stays intact
      String escaped = txt.replace("'", "''");
      where.append("WHERE ");
      if (combo.getSelectedIndex() > 0) {
        where.append(combo.getSelectedItem());
        where.append(" LIKE '%").append(escaped).append("%'");
      } else {
        // Example: columns {x, name, city} and the text ab give WHERE name LIKE '%ab%' OR city
        // LIKE '%ab%'; columns[0] is never searched.
        for (int i = 1; i < columns.length; i++) {
          where.append(columns[i]);
          where.append(" LIKE '%").append(escaped).append("%'");
          if (i != (columns.length - 1)) {
            where.append(" OR ");
          }
        }
      }
    }
    activity.showRows(activity.state.tableIndex, where.toString(), null);
  }
}
