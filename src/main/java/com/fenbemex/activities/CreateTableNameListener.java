/*
 * Confirms the new-table name form: if the name input is not empty, this dialog closes and the
 * activity's column dialog opens for that name in create mode, with no parent dialog.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;

final class CreateTableNameListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final AlertDialog dialog;

    CreateTableNameListener(SQLiteEditorActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity activity = this.activity;
        AlertDialog dialog = this.dialog;
        EditText nameInput = (EditText) FormDialog.findView(view, R.string.enter_name);
        if (!FormDialog.isInputEmpty(activity, nameInput, R.string.enter_name)) {
            dialog.dismiss();
            // The leading empty string turns the Editable into a String.
            activity.showColumnDialog("" + nameInput.getText(), true, null, null);
        }
    }
}
