/*
 * Applies the text size from a form's slider to the activity's current editor, then refreshes that
 * editor.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiSeekBar;

import editor.EventListener;

final class TextSizeClickListener implements View.OnClickListener {
    private final CodeEditorActivity activity;

    TextSizeClickListener(CodeEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MiSeekBar miSeekBar = (MiSeekBar) FormDialog.findViewFromGrandparent(view, R.string.enter_key);
        EventListener eventListener = this.activity.editor;
        // The slider's progress goes through spToPx before setTextSize, so the editor gets the
        // converted value, not the raw progress.
        eventListener.setTextSize(SizeUtils.spToPx(miSeekBar.getProgress()));
        // refreshEditor gets null as its second argument.
        this.activity.refreshEditor(eventListener, null);
    }
}
