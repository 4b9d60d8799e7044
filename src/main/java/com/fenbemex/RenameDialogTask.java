/*
 * Shows a rename form with one text field filled with the item's current name.
 * RenameConfirmListener handles OK, and CallbackDismissListener reports the original name to the
 * same callback on dismissal.
 */
package com.fenbemex;

import android.text.InputType;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.test.R;

final class RenameDialogTask implements Runnable {
    private final OperationProgressHandler host;
    private final FileInfo item;
    private final TaskTypes.Callbacks.ResultCallback callback;

    RenameDialogTask(OperationProgressHandler host, FileInfo item, TaskTypes.Callbacks.ResultCallback callback) {
        this.host = host;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void run() {
        OperationProgressHandler host = this.host;
        FileInfo item = this.item;
        TaskTypes.Callbacks.ResultCallback callback = this.callback;
        
            FormDialog alertDialog = new AlertDialog(host.activity, ResourceHelper.getText(R.string.rename), null);
            String name = item.getName();
            // Preselect the name without its extension
            alertDialog.addTextInputWithWrap(R.string.name_display, ResourceHelper.getText(R.string.name_display), true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, name, null, null, 0, name.length() - (item.extension.length() > 0 ? item.extension.length() + 1 : 0), true, true, null);
            alertDialog.okListener = new RenameConfirmListener(host, callback, alertDialog);
            alertDialog.setOnDismissListener(new CallbackDismissListener(callback, name));
            // OK does not close the form by itself, so RenameConfirmListener can keep it open
            // after rejected input.
            alertDialog.dismissOnOk = false;
            alertDialog.show();
        }
}
