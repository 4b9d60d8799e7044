/*
 * Makes the keyboard's editor action press the form's OK button.
 */
package com.fenbemex.dialog;

import android.view.KeyEvent;
import android.widget.TextView;

final class SubmitActionListener implements TextView.OnEditorActionListener {
    private final FormDialog owner;

    SubmitActionListener(FormDialog owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        FormDialog dialog = this.owner;
        boolean handled = true;
        // Only action id 6 is handled, and only when the form has an OK button. Other actions
        // return false, so the text view handles them itself.
        if (dialog.okButton == null || actionId != 6) {
            handled = false;
        }

        if (handled) {
            this.owner.okButton.performClick();
        }

        return handled;
    }
}
