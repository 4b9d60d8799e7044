/*
 * Hands the stored set of tracks to the TagHelper listener's onSelected when run; AutoTagTask
 * posts it to the UI thread once a run ends.
 */
package app.tagging;

import java.util.Set;

final class RefreshRunnable implements Runnable {
        private final TagHelper editor;
        private final Set tracks;

        RefreshRunnable(TagHelper tagHelper, Set set) {
            this.editor = tagHelper;
            this.tracks = set;
        }

        public final void run() {
            TagHelper tagHelper = this.editor;
            Set set = this.tracks;
            tagHelper.listener.onSelected(set);
        }
    }
