/*
 * On dismissal, sets operationType to 0. The update runnables compare this value with task.taskId
 * before touching the dialog.
 */
package com.fenbemex;

import android.content.DialogInterface;

final class ResetProgressDismissListener implements DialogInterface.OnDismissListener {
    private final OperationProgressHandler host;

    ResetProgressDismissListener(OperationProgressHandler host) {
        this.host = host;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        
            host.dialog.operationType = 0;
        }
}
