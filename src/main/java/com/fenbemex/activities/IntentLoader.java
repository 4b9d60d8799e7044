/*
 * Runs off the main thread to gather font entries from an intent, then posts a new FontAdapter
 * over the activity's items to its handler; if gathering fails, it finishes the activity.
 */
package com.fenbemex.activities;

import android.content.Intent;

final class IntentLoader implements Runnable {
    private final FontViewerActivity activity;
    private final Intent intent;

    IntentLoader(FontViewerActivity fontViewerActivity, Intent intent) {
        this.activity = fontViewerActivity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        Thread currentThread = Thread.currentThread();
        if (this.activity.collectItems(this.intent, currentThread)) {
            // An interrupt after a successful collect drops the result without touching the UI.
            if (!currentThread.isInterrupted()) {
                this.activity.handler.post(new FontAdapterUpdater(this.activity, this.activity.new FontAdapter(this.activity, this.activity.items)));
                return;
            }
            return;
        }
        if (!this.activity.isFinishing()) {
            this.activity.finish();
        }
    }
}
