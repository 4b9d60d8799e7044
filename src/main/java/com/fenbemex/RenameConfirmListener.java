/*
 * Handles OK on the rename form: it reads the name field and, if the check allows, passes the
 * typed text to the callback and closes the dialog.
 */
package com.fenbemex;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.test.R;

final class RenameConfirmListener implements View.OnClickListener {
    private final OperationProgressHandler host;
    private final TaskTypes.Callbacks.ResultCallback callback;
    private final FormDialog dialog;

    RenameConfirmListener(OperationProgressHandler host, TaskTypes.Callbacks.ResultCallback callback, FormDialog dialog) {
        this.host = host;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        OperationProgressHandler host = this.host;
        TaskTypes.Callbacks.ResultCallback callback = this.callback;
        FormDialog dialog = this.dialog;
        
            // The field is found from the clicked view's grandparent under the name_display id.
            EditText inputField = (EditText) FormDialog.findViewFromGrandparent(view, R.string.name_display);
            // Only a false result from requireNonEmpty accepts the name. Otherwise the dialog
            // stays open, which works because RenameDialogTask turns dismissOnOk off.
            if (!FormDialog.requireNonEmpty(host.activity, inputField, R.string.name_display)) {
                callback.onResult("" + inputField.getText());
                dialog.dismiss();
            }
        }
}
