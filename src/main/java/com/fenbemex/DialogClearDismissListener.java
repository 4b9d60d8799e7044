/*
 * Sets the handler's items field to null when the attached dialog is dismissed, so no item list
 * outlives that dialog.
 */
package com.fenbemex;

import android.content.DialogInterface;

final class DialogClearDismissListener implements DialogInterface.OnDismissListener {
    private final OperationProgressHandler host;

    DialogClearDismissListener(OperationProgressHandler host) {
        this.host = host;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        host.items = null;
    }
}
