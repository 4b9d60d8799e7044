/*
 * Asks the activity to reveal the replace result in the editor this handler was created for, not
 * in whichever editor is current.
 */
package com.fenbemex.activities;

import android.view.View;

import editor.EventListener;

final class ReplaceRevealClickListener implements View.OnClickListener {
    private final EventListener doc;
    private final CodeEditorActivity activity;

    ReplaceRevealClickListener(CodeEditorActivity activity, EventListener eventListener) {
        this.activity = activity;
        this.doc = eventListener;
    }

    @Override
    public final void onClick(View view) {
        this.activity.revealResult(this.doc);
    }
}
