/*
 * Posted runnable that disables an AuthWorker's dialog controls through
 * AuthDialog.setControlsEnabled.
 */
package com.fenbemex.dialog;

final class ReloadTask implements Runnable {
    private final AuthWorker worker;

    ReloadTask(final AuthWorker worker) {
        this.worker = worker;
    }

    @Override
    public final void run() {
        AuthDialog.setControlsEnabled(this.worker.dialog, false);
    }
}
