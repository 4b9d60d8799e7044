/*
 * Reads the number typed into a go-to-position form and moves the captured editor there. The move
 * is posted to the activity's handler, and the radio group tells goToPosition how to read the
 * number.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenbemex.dialog.FormDialog;

import editor.EventListener;

final class ApplyIndexClickListener implements View.OnClickListener {
    private final RadioGroup radioGroup;
    private final EventListener doc;
    private final CodeEditorActivity activity;

    ApplyIndexClickListener(CodeEditorActivity activity, RadioGroup radioGroup, EventListener eventListener) {
        this.activity = activity;
        this.radioGroup = radioGroup;
        this.doc = eventListener;
    }

    @Override
    public final void onClick(View view) {
        CodeEditorActivity codeEditorActivity = this.activity;
        RadioGroup radioGroup = this.radioGroup;
        EventListener eventListener = this.doc;
        // The field with id 1234 is found from the clicked view's grandparent. Text "42" gives 42,
        // while empty or non-numeric text makes parseInt throw before anything is posted.
        int parseInt = Integer.parseInt("" + ((TextView) FormDialog.findViewFromGrandparent(view, 1234)).getText());
        codeEditorActivity.handler.post(() -> CodeEditorActivity.goToPosition(radioGroup, eventListener, parseInt));
    }
}
