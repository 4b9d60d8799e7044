/*
 * Handles a tap in the table list popup. Positions 0 to size-1 show that table's rows, and the
 * position one past the last table opens a dialog for a new table name.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class NewTableItemClickListener implements AdapterView.OnItemClickListener {
  private final SQLiteEditorActivity activity;

  NewTableItemClickListener(SQLiteEditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    SQLiteEditorActivity activity = this.activity;
    if (position == activity.tableNames.size()) {
      AlertDialog dialog =
          new AlertDialog(activity, ResourceHelper.getText(R.string.new_table), null);
      dialog.addInputWithFilters(R.string.enter_name, 1, null, null, -1, -1, true);
      dialog.okListener = new CreateTableNameListener(activity, dialog);
      // With dismissOnOk false, the dialog does not close by itself when OK is pressed.
      dialog.dismissOnOk = false;
      dialog.setPositiveButton(R.string.add).setSoftInputVisible(true).show();
    } else {
      activity.showRows(position, null, null);
    }
    activity.helper.popup.dismiss();
  }
}
