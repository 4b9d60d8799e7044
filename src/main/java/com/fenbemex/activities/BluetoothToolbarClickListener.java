/*
 * Routes clicks from the Bluetooth toolbar to the activity: the overflow view opens the activity's
 * overflow menu, the toggle view calls onToggleClick, and a click on any other view id does
 * nothing.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.test.R;

final class BluetoothToolbarClickListener implements View.OnClickListener {
    private final BluetoothActivity bluetoothActivity;

    BluetoothToolbarClickListener(BluetoothActivity bluetoothActivity) {
        this.bluetoothActivity = bluetoothActivity;
    }

    @Override
    public final void onClick(View view) {
        BluetoothActivity bluetoothActivity = this.bluetoothActivity;
        int id = view.getId();
        if (id != R.id.overflow) {
            if (id != R.id.toggle) {
                return;
            }
            bluetoothActivity.onToggleClick();
            return;
        }
        bluetoothActivity.showOverflowMenu();
    }
}
