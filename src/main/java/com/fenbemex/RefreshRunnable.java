/*
 * Finishes a directory load on the UI side unless the loader's worker thread has been interrupted.
 */
package com.fenbemex;

final class RefreshRunnable implements Runnable {
    private final DirectoryLoader state;

    RefreshRunnable(DirectoryLoader state) {
        this.state = state;
    }

    @Override
    public final void run() {
        DirectoryLoader state = this.state;
        if (!state.worker.isInterrupted()) {
            // Reloads the adapter's source and stores the view for the target in the activity
            // cache. It then ends the loading state and shows the empty message only when the view
            // has zero items.
            state.view.getIAdapter().source.reload();
            state.activity.cache.store(state.view, state.target, false);
            state.view.setLoading(false);
            state.view.setShowEmptyMessage(state.view.getCount() == 0);
        }
    }
}
