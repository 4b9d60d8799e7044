/*
 * Dialog dismiss listener that interrupts the given worker thread, so closing the dialog stops
 * that thread's work.
 */
package com.fenbemex.resources;

import android.content.DialogInterface;

import app.util.WorkerThread;

final class ThreadStopListener implements DialogInterface.OnDismissListener {

    private final WorkerThread thread;

    ThreadStopListener(final WorkerThread thread) {
        this.thread = thread;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        thread.interrupt();
    }
}
