/*
 * Dismiss hook for the replace dialog, built with the activity and the editor being edited. Its
 * onDismiss body is empty, so closing the dialog runs nothing here.
 */
package com.fenbemex.activities;

import android.content.DialogInterface;

import editor.EventListener;

final class ReplaceDismissListener implements DialogInterface.OnDismissListener {
    private final EventListener doc;
    private final CodeEditorActivity activity;

    ReplaceDismissListener(CodeEditorActivity activity, EventListener eventListener) {
        this.activity = activity;
        this.doc = eventListener;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
    }
}
