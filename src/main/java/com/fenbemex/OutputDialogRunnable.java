/*
 * Shows a non-cancelable dialog titled with the execute string that holds a command's output and
 * error text as two rows; ShellExecRunnable posts it to the UI thread.
 */
package com.fenbemex;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class OutputDialogRunnable implements Runnable {

    private final String stdout;
    private final String stderr;

    OutputDialogRunnable(String stdout, String stderr) {
        this.stdout = stdout;
        this.stderr = stderr;
    }

    @Override
    public final void run() {
        String stdout = this.stdout;
        String stderr = this.stderr;
        AlertDialog dialog = new AlertDialog(AppImpl.getCurrentActivity(), ResourceHelper.getText(R.string.execute), null);
        dialog.setCancelable(false);
        // Row 0 carries the labelled standard output and row 1 the labelled error text.
        dialog.addTextRow(0, stdout, false);
        dialog.addTextRow(1, stderr, false);
        dialog.show();
    }
}
