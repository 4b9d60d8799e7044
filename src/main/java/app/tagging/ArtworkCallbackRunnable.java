/*
 * Wraps a showCover call as a Runnable. It captures the image view and file, and when run it asks
 * the TagHelper held by the TagHelper$1 owner to display that file as the cover in that view.
 */
package app.tagging;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.MiImageView;

final class ArtworkCallbackRunnable implements Runnable {
        private final TagHelper$1 owner;
        private final MiImageView view;
        private final FileInfo track;

        ArtworkCallbackRunnable(TagHelper$1 artworkCallback, MiImageView miImageView,
                FileInfo fileInfo) {
            this.owner = artworkCallback;
            this.view = miImageView;
            this.track = fileInfo;
        }

        public final void run() {
            TagHelper$1 artworkCallback = this.owner;
            MiImageView miImageView = this.view;
            FileInfo fileInfo = this.track;
            artworkCallback.helper.showCover(miImageView, fileInfo);
        }
    }
