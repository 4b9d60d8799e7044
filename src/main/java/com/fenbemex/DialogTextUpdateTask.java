/*
 * Writes a message into the operation dialog's loading view and requests a redraw.
 */
package com.fenbemex;

import com.fenbemex.dialog.OperationDialog;

final class DialogTextUpdateTask implements Runnable {
    private final OperationProgressHandler host;
    private final String text;

    DialogTextUpdateTask(OperationProgressHandler host, String text) {
        this.host = host;
        this.text = text;
    }

    @Override
    public final void run() {
        OperationProgressHandler host = this.host;
        String text = this.text;
        
            // Without a dialog nothing happens, and the text is not kept for later.
            if (host.dialog != null) {
                OperationDialog dialog = host.dialog;
                dialog.loadingView.setText(text);
                dialog.loadingView.invalidate();
            }
        }
}
