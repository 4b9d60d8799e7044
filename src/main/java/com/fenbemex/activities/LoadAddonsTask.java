/*
 * Installs the given locales on the current worker thread, saves the selected locale unless the
 * thread was interrupted, then reports to onUpdateFinished on the UI thread.
 */
package com.fenbemex.activities;

import com.fenbemex.dialog.ListDialog;

import java.util.List;

import app.util.WorkerThread;

final class LoadAddonsTask
        implements Runnable {

    private final PreferenceActivity activity;
    private final List locales;
    private final ListDialog dialog;


    LoadAddonsTask(PreferenceActivity activity, List locales, ListDialog dialog) {
        this.activity = activity;
        this.locales = locales;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        final PreferenceActivity activity = this.activity;
        final List locales = this.locales;
        final ListDialog dialog = this.dialog;

        // The cast requires this Runnable to run on a WorkerThread; on any other thread it throws
        // ClassCastException.
        WorkerThread thread = (WorkerThread) Thread.currentThread();
        final String selected =
                PreferenceActivity.installLocales(locales, thread);
        if (!thread.isInterrupted())
            PreferenceActivity.saveLocale(selected);
        // onUpdateFinished is posted whether or not the thread was interrupted, and it receives
        // the selected value, the thread and the dialog.
        activity.runOnUiThread(
                () -> activity.onUpdateFinished(selected, thread, dialog));
    }


}
