/*
 * Passes the file-exists dialog's choice back to the caller. It clears the handler's items, then
 * gives the chosen option and flag to the result callback.
 */
package com.fenbemex;

import com.fenbemex.dialog.FileExistsDialog;
import com.fenbemex.resources.TaskTypes;

final class OverwriteChoiceListener implements FileExistsDialog.ChoiceListener {
    private final OperationProgressHandler host;
    private final TaskTypes.Callbacks.ResultCallback callback;

    OverwriteChoiceListener(OperationProgressHandler host, TaskTypes.Callbacks.ResultCallback callback) {
        this.host = host;
        this.callback = callback;
    }

    @Override
    public final void onChoice(int option, boolean flag) {
        OperationProgressHandler host = this.host;
        TaskTypes.Callbacks.ResultCallback callback = this.callback;
        
            // items is cleared before the callback runs; DialogClearDismissListener clears it
            // again when the dialog is dismissed.
            host.items = null;
            callback.onResult(option, flag);
        }
}
