/*
 * Click handler that asks the activity to close the captured editor, passing flag, which the
 * constructor always sets to true.
 */
package com.fenbemex.activities;

import android.view.View;

import editor.EventListener;

final class OpenClickListener implements View.OnClickListener {
    private final boolean flag;
    private final EventListener doc;
    private final long timestamp;
    private final CodeEditorActivity activity;

    OpenClickListener(CodeEditorActivity activity, EventListener eventListener) {
        this.activity = activity;
        this.flag = true;
        this.doc = eventListener;
        this.timestamp = 0L;
    }

    @Override
    public final void onClick(View view) {
        this.activity.closeEditor(this.flag, this.doc);
    }
}
