/*
 * Runnable, made through create, that finishes the captured editor's progress indicator when it
 * runs.
 */
package com.fenbemex.activities;

import editor.EventListener;

final class StopRunnable implements Runnable {
    private final EventListener doc;

    private StopRunnable(EventListener eventListener) {
        this.doc = eventListener;
    }

    /**
     * The factory returns the instance typed as a plain Runnable.
     */
    static Runnable create(EventListener eventListener) {
        return new StopRunnable(eventListener);
    }

    @Override
    public final void run() {
        this.doc.progress.finish();
    }
}
