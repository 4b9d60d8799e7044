/*
 * Saves the captured editor when clicked: a new file goes to saveAs and any other file goes to
 * save. Both get flag, which the constructor always sets to true.
 */
package com.fenbemex.activities;

import android.view.View;

import editor.EventListener;

final class ToggleOpenClickListener implements View.OnClickListener {
    private final EventListener doc;
    private final boolean flag;
    private final CodeEditorActivity activity;

    ToggleOpenClickListener(CodeEditorActivity activity, EventListener eventListener) {
        this.activity = activity;
        this.doc = eventListener;
        this.flag = true;
    }

    @Override
    public final void onClick(View view) {
        // A new file has no location yet, so it needs "save as".
        if (this.doc.isNew) {
            this.activity.saveAs(this.doc, this.flag);
        } else {
            this.activity.save(this.doc, this.flag);
        }
    }
}
