/*
 * Handles OK on the key prompt for an encrypted operation that has no password yet. An empty field
 * keeps the dialog open; otherwise the typed key goes to a DelayedStartTask posted 300 ms later
 * and the dialog is closed.
 */
package com.fenbemex;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.TaskTypes;

import com.fenbemex.test.R;

final class PasswordConfirmClickListener implements View.OnClickListener {
    private final BrowseController controller;
    private final TaskTypes.OperationTask task;
    private final String path;
    private final CloudService destination;
    private final FormDialog dialog;

    PasswordConfirmClickListener(BrowseController controller, TaskTypes.OperationTask task, String path, CloudService destination, FormDialog dialog) {
        this.controller = controller;
        this.task = task;
        this.path = path;
        this.destination = destination;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        EditText editText = (EditText) FormDialog.findViewFromGrandparent(v, R.string.enter_key);
        // The dialog is built with dismissOnOk off, so returning here leaves it showing for
        // another attempt.
        if (FormDialog.requireNonEmpty(controller.activity, editText, R.string.enter_key)) {
            return;
        }
        String passwordValue = editText.getText().toString();
        controller.handler.postDelayed(new DelayedStartTask(controller, task, path, destination, passwordValue), 300);
        dialog.dismiss();
    }
}
