/*
 * Confirm handler of a key-entry dialog: it finds the key input through the clicked view, and once
 * the input check passes it dismisses the dialog and asks MetadataHelper to show the file's PDF
 * metadata with that key.
 */
package com.fenbemex.resources;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

final class EnterKeyClickListener implements View.OnClickListener {
    private final MetadataHelper owner;
    private final Activity activity;
    private final FormDialog dialog;
    private final FileInfo file;

    EnterKeyClickListener(MetadataHelper owner, Activity activity, FormDialog dialog, FileInfo file) {
        this.owner = owner;
        this.activity = activity;
        this.dialog = dialog;
        this.file = file;
    }

    @Override
    public final void onClick(View view) {
        MetadataHelper owner = this.owner;
        Activity activity = this.activity;
        FormDialog dialog = this.dialog;
        FileInfo file = this.file;
        EditText pwdInput = (EditText) FormDialog.findViewFromGrandparent(view, R.string.enter_key);
        // The result is negated, so the dialog closes and metadata loads only when requireNonEmpty
        // returns false; the Editable becomes a String by concatenation.
        if (!FormDialog.requireNonEmpty(activity, pwdInput, R.string.enter_key)) {
            dialog.dismiss();
            owner.showPdfMetadata(file, pwdInput.getText() + "");
        }
    }
}
