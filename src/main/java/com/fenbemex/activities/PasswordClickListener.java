/*
 * Handles the confirm click in the password dialog: it finds the key field through the clicked
 * view's grandparent and passes the field's text to showMessage.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;

final class PasswordClickListener implements View.OnClickListener {
    private final EBookReaderActivity activity;
    private final AlertDialog dialog;

    PasswordClickListener(EBookReaderActivity eBookReaderActivity, AlertDialog alertDialog) {
        this.activity = eBookReaderActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        EditText editText = (EditText) FormDialog.findViewFromGrandparent(view, R.string.enter_key);
        // The key is used and the dialog dismissed only when requireNonEmpty returns false;
        // otherwise the dialog stays open for another try.
        if (!FormDialog.requireNonEmpty(this.activity, editText, R.string.enter_name)) {
            this.activity.showMessage(editText.getText().toString());
            this.dialog.dismiss();
        }
    }
}
