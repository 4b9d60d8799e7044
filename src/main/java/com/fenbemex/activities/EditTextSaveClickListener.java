/*
 * Opens the activity's file picker with its flag set to true and passes the picked result to
 * PreferenceActivity.fillEditText for the bound editor.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.widgets.MiEditText;

final class EditTextSaveClickListener implements View.OnClickListener {
    private final PreferenceActivity activity;
    private final MiEditText editor;

    EditTextSaveClickListener(PreferenceActivity activity, MiEditText editor) {
        this.activity = activity;
        this.editor = editor;
    }

    @Override
    public final void onClick(View view) {
        PreferenceActivity activity = this.activity;
        MiEditText editor = this.editor;
        // EditTextApplyClickListener passes false and fillSetText here; the two listeners differ
        // only in the flag and the callback.
        activity.showFilePicker(args -> PreferenceActivity.fillEditText(editor, args), true);
    }
}
