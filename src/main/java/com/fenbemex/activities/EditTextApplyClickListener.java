/*
 * Opens the activity's file picker and passes the picked result to PreferenceActivity.fillSetText
 * for the bound editor.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.widgets.MiEditText;

final class EditTextApplyClickListener implements View.OnClickListener {
    private final PreferenceActivity activity;
    private final MiEditText editor;

    EditTextApplyClickListener(PreferenceActivity activity, MiEditText editor) {
        this.activity = activity;
        this.editor = editor;
    }

    @Override
    public final void onClick(View view) {
        PreferenceActivity activity = this.activity;
        MiEditText editor = this.editor;
        // The false flag and fillSetText are the only things that set this listener apart from
        // EditTextSaveClickListener. The lambda captures the editor, so the result reaches this
        // field.
        activity.showFilePicker(args -> PreferenceActivity.fillSetText(editor, args), false);
    }
}
