/*
 * Cancel-button handler for the progress dialog: it disables the button against repeat taps,
 * interrupts the registered worker thread and sets the flag that isCancelled reads.
 */
package com.fenbemex;

import android.view.View;

final class CancelProgressClickListener implements View.OnClickListener {
    static final View.OnClickListener INSTANCE = new CancelProgressClickListener();

    private CancelProgressClickListener() {
    }

    @Override
    public final void onClick(View view) {
        view.setEnabled(false);
        if (ProgressDialogHelper.progressThread != null) {
            ProgressDialogHelper.progressThread.interrupt();
        }
        ProgressDialogHelper.cancelled = true;
    }
}
