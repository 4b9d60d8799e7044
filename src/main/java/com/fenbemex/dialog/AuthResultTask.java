/*
 * A Runnable that carries the outcome of an AuthWorker sign-in attempt to its AuthDialog. On
 * success it gives the dialog callback a new Credentials built from the key and secret, makes both
 * buttons unclickable and dismisses the dialog. On failure it re-enables the controls and lets
 * AuthDialog report the failure.
 */
package com.fenbemex.dialog;

import com.fenbemex.http.Credentials;

final class AuthResultTask implements Runnable {
    private final AuthWorker worker;
    private final boolean success;
    private final Credentials credentials;

    AuthResultTask(final AuthWorker worker, final boolean success, final Credentials credentials) {
        this.worker = worker;
        this.success = success;
        this.credentials = credentials;
    }

    @Override
    public final void run() {
        final AuthWorker worker = this.worker;
        final boolean b;
        b= this.success;
        final Credentials c = this.credentials;
        if (b) {
            worker.dialog.callback.onResult(new Credentials(c.key, c.secret));
            worker.dialog.okButton.setClickable(false);
            worker.dialog.cancelButton.setClickable(false);
            worker.dialog.dismiss();
        } else {
            AuthDialog.setControlsEnabled(worker.dialog, true);
            AuthDialog.onAuthFailed(worker.dialog);
        }
    }
}
