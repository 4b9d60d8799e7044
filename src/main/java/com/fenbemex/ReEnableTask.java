/*
 * Runnable that enables the given EditText; CommandRunner posts it after a command finishes or
 * fails.
 */
package com.fenbemex;

import android.widget.EditText;

final class ReEnableTask implements Runnable {
    private final EditText editText;

    ReEnableTask(EditText editText) {
        this.editText = editText;
    }

    @Override
    public final void run() {
        editText.setEnabled(true);
    }
}
