/*
 * Requests focus for the activity's current editor, then updates the soft keyboard for it with
 * true; focus comes first.
 */
package com.fenbemex.activities;

import app.util.AppUtils;

final class FocusRunnable implements Runnable {
    private final CodeEditorActivity activity;

    FocusRunnable(CodeEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.editor.requestFocus();
        AppUtils.updateKeyboard(this.activity, this.activity.editor, true);
    }
}
