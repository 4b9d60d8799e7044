/*
 * Opens the menu for a table when its view is clicked. The view's tag holds the table index as
 * text, which is parsed and used to pick the name from tableNames, and then the popup closes.
 */
package com.fenbemex.activities;

import android.view.View;

import app.util.CommonUtils;

final class TagClickListener implements View.OnClickListener {
  private final SQLiteEditorActivity activity;

  TagClickListener(SQLiteEditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    SQLiteEditorActivity activity = this.activity;
    int index = CommonUtils.parseInt(v.getTag() + "");
    activity.showTableMenu(activity.tableNames.get(index));
    activity.helper.popup.dismiss();
  }
}
