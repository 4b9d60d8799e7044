/*
 * Forwards every click to the activity's onEditorClick, using the activity's editor as read at
 * click time rather than one captured earlier.
 */
package com.fenbemex.activities;

import android.view.View;

final class EditorClickListener implements View.OnClickListener {
    private final CodeEditorActivity activity;

    EditorClickListener(CodeEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onEditorClick(this.activity.editor);
    }
}
