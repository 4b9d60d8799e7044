/*
 * Closes the activity's popup whenever any item in the list is tapped, whatever its position.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

final class SendItemClickListener implements AdapterView.OnItemClickListener {
  private final LordaLorActivity activity;

  SendItemClickListener(LordaLorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    LordaLorActivity activity = this.activity;
    parent.getAdapter().getItem(position);
    activity.helper.popup.dismiss();
  }
}
