package com.fenbemex.activities;

/**
 * Calls showBarsTemporarily on the activity held by the EBookReaderActivity$2 instance.
 */
final class ActivityCallbackRunnable implements Runnable {
    private final EBookReaderActivity$2 out;

    ActivityCallbackRunnable(EBookReaderActivity$2 out) {
        this.out = out;
    }

    @Override
    public final void run() {
        EBookReaderActivity.showBarsTemporarily(this.out.owner);
    }
}
