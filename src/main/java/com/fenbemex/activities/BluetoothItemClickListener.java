/*
 * Handles a tap on a row of the activity's popup list by reading the tapped ListItem from the
 * adapter and comparing its id with the scan string resource.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.test.R;

/**
 * Popup item handler; the scan item calls rescan, and the popup is always dismissed.
 */
final class BluetoothItemClickListener implements AdapterView.OnItemClickListener {
  private final BluetoothActivity activity;

  BluetoothItemClickListener(BluetoothActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    BluetoothActivity activity = this.activity;
    // The adapter must hold ListItem objects, because any other item type makes this cast throw.
    ListItem item = (ListItem) parent.getAdapter().getItem(position);
    if (item.id == R.string.scan) {
      activity.rescan();
    }
    activity.helper.popup.dismiss();
  }
}
