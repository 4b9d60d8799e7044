/*
 * Switches the editor to the page tapped in the popup list. Each ListItem holds its MiScrollView
 * in data slot 0, which is passed to selectPage with false before the popup closes.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.widgets.MiScrollView;

final class PageItemClickListener implements AdapterView.OnItemClickListener {
  private final TextEditorActivity activity;

  PageItemClickListener(TextEditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    TextEditorActivity activity = this.activity;
    ListItem item = (ListItem) parent.getAdapter().getItem(position);
    MiScrollView page = (MiScrollView) item.getData(0);
    activity.selectPage(page, false);
    activity.helper.popup.dismiss();
  }
}
