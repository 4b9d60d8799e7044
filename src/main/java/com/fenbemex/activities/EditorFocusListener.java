/*
 * Makes whichever other editor view gains focus the current editor: the current editView's focus
 * is cleared and the new view is passed to setCurrentEditor with false.
 */
package com.fenbemex.activities;

import android.view.View;

import editor.EventListener;

final class EditorFocusListener implements View.OnFocusChangeListener {
    private final CodeEditorActivity editor;

    EditorFocusListener(CodeEditorActivity editor) {
        this.editor = editor;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        final CodeEditorActivity self = editor;
        // Losing focus, or focus returning to the current editView, changes nothing.
        if (hasFocus && v != self.editView) {
            self.editView.clearFocus();
            self.setCurrentEditor((EventListener) v, false);
        }
    }
}
