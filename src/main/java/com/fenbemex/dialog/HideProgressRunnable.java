/*
 * Stops the dialog's progress spinner and hides it; LoadRunnable posts it to the handler after the
 * loaded list.
 */
package com.fenbemex.dialog;

final class HideProgressRunnable implements Runnable {
    private final BrowseDialog dialog;

    HideProgressRunnable(BrowseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        BrowseDialog browseDialog = this.dialog;
        browseDialog.progressView.stop();
        BrowseDialog.setVisibleIf(browseDialog.progressView, false);
    }
}
