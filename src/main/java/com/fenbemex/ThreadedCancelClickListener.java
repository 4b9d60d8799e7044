package com.fenbemex;

import android.view.View;

/**
 * The progress dialog's Background button: the task goes on, with its progress in the
 * notification only, and the dialog, about to close, drops its updates.
 */
final class ThreadedCancelClickListener implements View.OnClickListener {
    private final OperationProgressHandler host;

    ThreadedCancelClickListener(OperationProgressHandler host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        host.dialog.operationType = 0;
    }
}
