/*
 * Task that calls AppUtils.updateKeyboard with the flag true for the form dialog's focused text
 * field.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;

final class HintRunnable implements Runnable {
    private final FormDialog dialog;

    HintRunnable(FormDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        FormDialog formDialog = this.dialog;
        AppUtils.updateKeyboard(formDialog.activity, formDialog.focusedEditText, true);
    }
}
