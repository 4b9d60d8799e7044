/*
 * Dismiss listener used when closing an editor. On dismiss it calls the activity's
 * onCloseDismissed for the captured editor, but only when its flag is false and the activity's
 * action button is disabled at that moment.
 */
package com.fenbemex.activities;

import android.content.DialogInterface;

import editor.EventListener;

final class OpenDismissListener implements DialogInterface.OnDismissListener {
    private final boolean flag;
    private final EventListener doc;
    private final long timestamp;
    private final CodeEditorActivity activity;

    OpenDismissListener(CodeEditorActivity activity, EventListener eventListener) {
        this.activity = activity;
        this.flag = true;
        this.doc = eventListener;
        this.timestamp = 0L;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (!this.flag && !this.activity.actionButton.isEnabled()) {
            this.activity.onCloseDismissed(this.doc);
        }
    }
}
