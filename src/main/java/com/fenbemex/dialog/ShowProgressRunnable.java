/*
 * Makes the progress spinner visible and starts it; LoadRunnable posts this first, before the
 * directory is read.
 */
package com.fenbemex.dialog;

final class ShowProgressRunnable implements Runnable {
    private final BrowseDialog dialog;

    ShowProgressRunnable(BrowseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        BrowseDialog browseDialog = this.dialog;
        BrowseDialog.setVisibleIf(browseDialog.progressView, true);
        browseDialog.progressView.start();
    }
}
