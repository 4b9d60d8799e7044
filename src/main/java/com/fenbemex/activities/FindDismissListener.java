/*
 * Dismiss hook for the find dialog, built with the activity and the editor being searched. Its
 * onDismiss body is empty.
 */
package com.fenbemex.activities;

import android.content.DialogInterface;

import editor.EventListener;

final class FindDismissListener implements DialogInterface.OnDismissListener {
    private final EventListener doc;
    private final CodeEditorActivity activity;

    FindDismissListener(CodeEditorActivity activity, EventListener eventListener) {
        this.activity = activity;
        this.doc = eventListener;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
    }
}
